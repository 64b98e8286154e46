/*
 * Runs small per-pixel arithmetic scripts over bitmaps. parseScript reads exec tags from an XML
 * resource into a list of Instruction objects. It wraps them in a ScriptState that preallocates
 * float planes for the input and output images and, only when the script needs them, a scratch
 * buffer and gray planes. applyScript splits a bitmap into alpha, red, green and blue planes and
 * runs each instruction against a target plane. The operand may be a literal, a plane, a per-pixel
 * gray or an alpha-weighted mean, and the clamped output planes are packed into a new
 * BitmapDrawable. A ScriptState is built once and reused by applyScript, which accepts only
 * bitmaps whose pixel count fits its capacity.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.xmlpull.v1.XmlPullParser;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

class ScriptFilter {

    /**
     * Turns the three attribute strings of one exec tag into an Instruction. Each parsing stage
     * that fails returns early with what was decoded so far and defaults for the rest. Example:
     * t="OR", m="M", v="0.5" gives operation 2 on output channel 1 with literal 0.5.
     */
    private static Instruction parseInstruction(String target, String operation, String operand) {

        int op_type;
        int target_type = 2;
        int target_index = 0;
        int operand_source = 0;
        int operand_type = 2;
        int operand_index = 0;
        float operand_literal = 0;

        try {
            // First letter of the operation: W writes, M multiplies, D divides, A adds, S
            // subtracts. An empty string makes charAt throw, which lands in the same catch as an
            // unknown letter.
            switch (operation.charAt(0)) {
                case 'M':
                    op_type = 2;
                    break;

                case 'D':
                    op_type = 3;
                    break;

                case 'A':
                    op_type = 4;
                    break;

                case 'W':
                    op_type = 1;
                    break;

                case 'S':
                    op_type = 5;
                    break;

                default:
                    throw new Exception();
            }
        } catch (Exception e) {
            // unknown operation: the instruction is skipped when applied
            return new Instruction(0, 2, 0, 0, 2, 0, 0.0f);
        }

        // Target is two letters: O (output) or B (buffer), then a channel A, R, G or B mapped to
        // planes 0 to 3. A one-letter target such as the default "O" throws at charAt(1), so it
        // keeps its type but falls back to channel 0.
        try {
            switch (target.charAt(0)) {
                case 'O':
                    target_type = 2;
                    break;

                case 'B':
                    target_type = 1;
                    break;

                default:
                    throw new Exception();
            }
            switch (target.charAt(1)) {
                case 'A':
                    target_index = 0;
                    break;

                case 'R':
                    target_index = 1;
                    break;

                case 'G':
                    target_index = 2;
                    break;

                case 'B':
                    target_index = 3;
                    break;

                default:
                    throw new Exception();
            }
        } catch (Exception e) {
            return new Instruction(op_type, target_type, 0, 0, 2, 0, 0.0f);
        }

        try {
            switch (operand.charAt(0)) {
                case 'O':
                    operand_source = 2;
                    break;
                case 'B':
                    operand_source = 1;
                    break;
                case 'I':
                    operand_source = 0;
                    break;
                default:
                    operand_type = 3;
                    operand_literal = Float.parseFloat(operand);
                    break;
            }
        } catch (Exception e) {
            return new Instruction(op_type, target_type, target_index, 0, 2, 0, 0.0f);
        }

        // second letter: a channel, H for the weighted mean or I for the per-pixel gray;
        // anything else keeps channel A
        if (operand_type != 3 && operand.length() > 1) {
            switch (operand.charAt(1)) {
                case 'A':
                    operand_index = 0;
                    break;

                case 'R':
                    operand_index = 1;
                    break;

                case 'G':
                    operand_index = 2;
                    break;

                case 'B':
                    operand_index = 3;
                    break;

                case 'H':
                    operand_type = 0;
                    break;

                case 'I':
                    operand_type = 1;
                    break;
            }
        }

        return new Instruction(op_type, target_type, target_index, operand_source, operand_type, operand_index, operand_literal);
    }

    /**
     * Alpha-weighted mean of the per-pixel gray (r+g+b)/3, where each pixel counts in proportion
     * to its alpha. Example: alpha 255 with gray 100 and alpha 0 with gray 200 gives 25500/255 =
     * 100. When every alpha is 0 the quotient is 0/0, so the result is NaN.
     */
    private static float weightedMean(float[][] csplit, int pixel_count) {
        double total_alpha = 0;
        double total_bytes = 0;

        for (int i = 0; i < pixel_count; i++) {
            double bytes = csplit[0][i] * (csplit[1][i] + csplit[2][i] + csplit[3][i]) / 3.0f;
            total_alpha += bytes;
            total_bytes += csplit[0][i];
        }
        return (float) (total_alpha / total_bytes);
    }

    /**
     * Writes each pixel's unweighted gray, the mean of planes 1 to 3, into output; alpha (plane 0)
     * is ignored.
     */
    private static void averageChannels(float[] output, float[][] csplit, int pixel_count) {
        for (int i = 0; i < pixel_count; i++) {
            output[i] = ((csplit[1][i] + csplit[2][i] + csplit[3][i]) / 3.0f);
        }
    }

    /**
     * Walks the XML events and turns each exec start tag that has exactly three attributes into an
     * Instruction, in document order; tags with any other attribute count are ignored. Any parser
     * exception discards the whole script and returns null, so callers must handle a null state.
     */
    static ScriptState parseScript(XmlResourceParser parser, int cap) {

        List<Instruction> program = new LinkedList<>();

        // Attribute values persist across tags. A tag whose three attributes are not exactly t, m
        // and v reuses the previous tag's values for the missing ones, starting from these
        // defaults.
        String ta = "O";
        String tb = "W";
        String oa = "I";
        try {
            int event = parser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG
                        && parser.getName().compareTo("exec") == 0
                        && parser.getAttributeCount() == 3) {
                    for (int idx = 0; idx < 3; idx++) {
                        String name = parser.getAttributeName(idx);
                        switch (name) {
                            case "t":
                                ta = parser.getAttributeValue(idx);
                                break;
                            case "m":
                                tb = parser.getAttributeValue(idx);
                                break;
                            case "v":
                                oa = parser.getAttributeValue(idx);
                                break;
                        }
                    }
                    Instruction i = parseInstruction(ta, tb, oa);
                    if (i != null) {
                        program.add(i);
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // The state's scratch arrays are sized by cap, which bounds the pixel count applyScript
        // will accept.
        return new ScriptState(program, cap);
    }

    /**
     * Runs the script on bmp and returns a new drawable, or returns input unchanged when bmp is
     * null or has more pixels than the state's capacity. Cached means and gray flags live only for
     * this call. The output and buffer planes belong to the state and are not cleared here, so
     * channels the script never writes keep values from the previous call on the same state, or
     * zeros on the first call.
     */
    static Drawable applyScript(Drawable input, ScriptState state, Bitmap bmp) {

        List<Instruction> program = state.program;

        if (bmp == null) {
            return input;
        }

        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int pixel_count = width * height;

        if (pixel_count > state.capacity) {
            return input;
        }

        // The pixel array serves first as the source colors and, after the script, as the
        // destination for the packed results.
        int[] output = state.pixels;

        float[][] icsplit = state.input;
        float[][] bcsplit = state.buffer;
        float[][] ocsplit = state.output;

        float[] auxA = state.inputGray;
        float[] auxB = state.bufferGray;
        float[] auxC = state.outputGray;

        float[] target = null;
        float[] cl = null;
        float op = 0;

        // Lazily computed means of input, buffer and output; the l_ flags record which of these
        // means and which of the three gray planes are current.
        float oia = 0;
        float obm = 0;
        float oom = 0;

        boolean l_oia = false;
        boolean l_obm = false;
        boolean l_oom = false;
        boolean l_oil = false;
        boolean l_oba = false;
        boolean l_ooa = false;

        bmp.getPixels(output, 0, width, 0, 0, width, height);

        // Splits each packed ARGB int into planes 0 to 3 (alpha, red, green, blue) as floats from
        // 0 to 255. Example: 0x80FF4000 gives 128, 255, 64, 0.
        for (int i = 0; i < pixel_count; i++) {
            icsplit[3][i] = (float) (output[i] & 0xFF);
            icsplit[2][i] = (float) (output[i] >> 8 & 0xFF);
            icsplit[1][i] = (float) (output[i] >> 16 & 0xFF);
            icsplit[0][i] = (float) (output[i] >> 24 & 0xFF);
        }

        for (Instruction instruction : program) {

            // Operation 0 marks an instruction whose operation letter was not recognised; it is
            // skipped and invalidates no cache.
            if (instruction.operation == 0) {
                continue;
            }

            // A mean operand is computed at most once per source until an instruction writes to
            // that source. The input is never a target, so its mean is computed at most once per
            // call.
            if (instruction.operandType == 0) {
                switch (instruction.operandSource) {
                    case 0:
                        if (!l_oia) {
                            oia = weightedMean(icsplit, pixel_count);
                            l_oia = true;
                        }
                        op = oia;
                        break;

                    case 1:
                        if (!l_obm) {
                            obm = weightedMean(bcsplit, pixel_count);
                            l_obm = true;
                        }
                        op = obm;
                        break;

                    case 2:
                        if (!l_oom) {
                            oom = weightedMean(ocsplit, pixel_count);
                            l_oom = true;
                        }
                        op = oom;
                        break;
                }
            }

            // Gray planes are cached the same way in the state's preallocated arrays, which
            // ChannelUsage ensures exist for any source reached here.
            if (instruction.operandType == 1) {
                switch (instruction.operandSource) {
                    case 0:
                        if (!l_oil) {
                            averageChannels(auxA, icsplit, pixel_count);
                            l_oil = true;
                        }
                        cl = auxA;
                        break;
                    case 1:
                        if (!l_oba) {
                            averageChannels(auxB, bcsplit, pixel_count);
                            l_oba = true;
                        }
                        cl = auxB;
                        break;
                    case 2:
                        if (!l_ooa) {
                            averageChannels(auxC, ocsplit, pixel_count);
                            l_ooa = true;
                        }
                        cl = auxC;
                        break;
                }
            }

            // Channel operands read the source plane directly, so an operand that names the target
            // plane acts on itself. For example, target OR multiplied by operand OR squares the
            // red plane.
            if (instruction.operandType == 2) {
                switch (instruction.operandSource) {
                    case 0:
                        cl = icsplit[instruction.operandChannel];
                        break;
                    case 1:
                        cl = bcsplit[instruction.operandChannel];
                        break;
                    case 2:
                        cl = ocsplit[instruction.operandChannel];
                        break;
                }
            }

            if (instruction.operandType == 3) {
                op = instruction.operandValue;
            }

            // targetType is always 1 or 2 here because parseInstruction defaults it to output.
            switch (instruction.targetType) {
                case 1:
                    target = bcsplit[instruction.targetChannel];
                    break;
                case 2:
                    target = ocsplit[instruction.targetChannel];
                    break;
            }

            // Scalar operands (mean or literal) apply one number to every pixel; plane operands
            // apply pixel by pixel.
            switch (instruction.operation) {
                case 1:
                    // Write fills the target with the scalar, or copies the operand plane over it.
                    if (instruction.operandType == 0
                            || instruction.operandType == 3) {
                        Arrays.fill(target, op);
                    }

                    if (instruction.operandType == 1
                            || instruction.operandType == 2) {
                        System.arraycopy(cl, 0, target, 0, pixel_count);
                    }
                    break;
                case 2:
                    if (instruction.operandType == 0
                            || instruction.operandType == 3) {
                        for (int k = 0; k < pixel_count; k++) {
                            target[k] *= op;
                        }
                    }

                    if (instruction.operandType == 1
                            || instruction.operandType == 2) {
                        for (int k = 0; k < pixel_count; k++) {
                            target[k] *= cl[k];
                        }
                    }
                    break;
                case 3:
                    if (instruction.operandType == 0
                            || instruction.operandType == 3) {
                        // Division by a scalar multiplies by its reciprocal. A zero operand gives
                        // infinity, which the final pack turns into 255 for positive values and 0
                        // otherwise. Overwriting op is harmless because the next instruction
                        // reloads it.
                        op = 1.0f / op;
                        for (int k = 0; k < pixel_count; k++) {
                            target[k] *= op;
                        }
                    }

                    if (instruction.operandType == 1
                            || instruction.operandType == 2) {
                        for (int k = 0; k < pixel_count; k++) {
                            target[k] /= cl[k];
                        }
                    }
                    break;
                case 4:
                    if (instruction.operandType == 0
                            || instruction.operandType == 3) {
                        for (int k = 0; k < pixel_count; k++) {
                            target[k] += op;
                        }
                    }

                    if (instruction.operandType == 1
                            || instruction.operandType == 2) {
                        for (int k = 0; k < pixel_count; k++) {
                            target[k] += cl[k];
                        }
                    }
                    break;
                case 5:
                    if (instruction.operandType == 0
                            || instruction.operandType == 3) {
                        for (int k = 0; k < pixel_count; k++) {
                            target[k] -= op;
                        }
                    }

                    if (instruction.operandType == 1
                            || instruction.operandType == 2) {
                        for (int k = 0; k < pixel_count; k++) {
                            target[k] -= cl[k];
                        }
                    }
                    break;
            }

            // the modified buffer's cached mean and gray values are stale now
            switch (instruction.targetType) {
                case 1:
                    l_obm = false;
                    l_oba = false;
                    break;
                case 2:
                    l_oom = false;
                    l_ooa = false;
                    break;
            }
        }

        // Packs the output planes back into ARGB ints. Each value is truncated toward zero by the
        // int cast and then clamped to 0 to 255. Example: 300.7 becomes 255, -0.4 becomes 0, 12.9
        // becomes 12, and NaN casts to 0.
        for (int i = 0; i < pixel_count; i++) {
            int a = (int) ocsplit[0][i];
            int r = (int) ocsplit[1][i];
            int g = (int) ocsplit[2][i];
            int b = (int) ocsplit[3][i];
            if (a > 255) {
                a = 255;
            } else if (a < 0) {
                a = 0;
            }
            if (r > 255) {
                r = 255;
            } else if (r < 0) {
                r = 0;
            }
            if (g > 255) {
                g = 255;
            } else if (g < 0) {
                g = 0;
            }
            if (b > 255) {
                b = 255;
            } else if (b < 0) {
                b = 0;
            }
            output[i] = ((a << 8 | r) << 8 | g) << 8 | b;
        }

        // Keeps the source bitmap's config, using ARGB_8888 when getConfig returns null.
        Bitmap o = Bitmap.createBitmap(output, width, height, (bmp.getConfig() == null) ? Bitmap.Config.ARGB_8888 : bmp.getConfig());
        // 160 is Android's baseline (mdpi) density.
        o.setDensity(160);
        return new BitmapDrawable(o);
    }

    /**
     * Per-script reusable state: the parsed program plus scratch planes sized by capacity. Every
     * applyScript call on the state shares these arrays, so calls on one state must not run at the
     * same time.
     */
    static class ScriptState {

        /**
         * This initializer is replaced by the constructor's cap argument before any array is
         * allocated.
         */
        int capacity = 288 * 288;
        final List<Instruction> program;
        final ChannelUsage usage;
        final int[] pixels;
        final float[][] input;
        final float[][] output;
        final float[][] buffer;
        final float[] inputGray;
        final float[] bufferGray;
        final float[] outputGray;

        ScriptState(List<Instruction> program, int cap) {
            this.capacity = cap;
            this.program = program;
            this.usage = new ChannelUsage(program);
            this.pixels = new int[this.capacity];
            this.input = new float[4][this.capacity];
            this.output = new float[4][this.capacity];

            // The buffer and gray planes are allocated only when ChannelUsage finds an instruction
            // that needs them, and are null otherwise; applyScript reaches them only through such
            // instructions.
            if (this.usage.usesBuffer) {
                this.buffer = new float[4][this.capacity];
            } else {
                this.buffer = null;
            }

            if (this.usage.usesInputGray) {
                this.inputGray = new float[this.capacity];
            } else {
                this.inputGray = null;
            }

            if (this.usage.usesBufferGray) {
                this.bufferGray = new float[this.capacity];
            } else {
                this.bufferGray = null;
            }

            if (this.usage.usesOutputGray) {
                this.outputGray = new float[this.capacity];
            } else {
                this.outputGray = null;
            }
        }
    }

    /**
     * Scans a program once to decide which optional planes ScriptState must allocate; skipped
     * instructions count for nothing. Example: a single instruction t=BR m=A v=OI sets usesBuffer,
     * because it targets the buffer, and usesOutputGray, because it reads the gray of the output.
     */
    static class ChannelUsage {
        final boolean usesBuffer;
        final boolean usesInputGray;
        final boolean usesBufferGray;
        final boolean usesOutputGray;

        ChannelUsage(List<Instruction> lst) {
            boolean instruction_used_channel_1 = false;
            boolean instruction_used_channel_2 = false;
            boolean instruction_used_channel_3 = false;

            boolean target_used_channel_1 = false;

            for (Instruction i : lst) {

                if (i.operation == 0) continue;

                // Reading any buffer operand, including its mean, or writing to the buffer
                // requires the four buffer planes. Literal operands keep operandSource 0, so they
                // never set this flag.
                if (i.operandSource == 1 || i.targetType == 1) {
                    instruction_used_channel_1 = true;
                }

                if (i.operandType == 1) {
                    switch (i.operandSource) {
                        case 0:
                            instruction_used_channel_2 = true;
                            break;
                        case 1:
                            instruction_used_channel_3 = true;
                            break;
                        case 2:
                            target_used_channel_1 = true;
                            break;
                    }
                }
            }

            this.usesBuffer = instruction_used_channel_1;
            this.usesInputGray = instruction_used_channel_2;
            this.usesBufferGray = instruction_used_channel_3;
            this.usesOutputGray = target_used_channel_1;
        }
    }

    /**
     * Decoded instruction. operation: 0 skip, 1 write, 2 multiply, 3 divide, 4 add, 5 subtract.
     * targetType: 1 buffer, 2 output. Channels 0 to 3 are alpha, red, green, blue. operandSource:
     * 0 input, 1 buffer, 2 output. operandType: 0 weighted mean, 1 gray plane, 2 channel plane, 3
     * literal.
     */
    static class Instruction {
        final int operation;
        final int targetType;
        final int targetChannel;
        final int operandSource;
        final int operandType;
        final int operandChannel;
        final float operandValue;

        /**
         * Arguments are taken in field order: operation, target type, target channel, operand
         * source, operand type, operand channel, literal value.
         */
        Instruction(int Instruction, int tarch, int tarix, int opach, int opaix, int opix, float operando) {
            this.operation = Instruction;

            this.targetType = tarch;
            this.targetChannel = tarix;

            this.operandSource = opach;
            this.operandType = opaix;
            this.operandChannel = opix;

            this.operandValue = operando;
        }
    }
}
