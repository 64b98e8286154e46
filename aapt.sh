#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars, links the app's and the AARs' resources with Debian's aapt, writes R for the app and for
# each library package, and the resources apk (target/resources.ap_) that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
APP=dyna.logix.bookmarkbubbles
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r

stamp=$( (find $T/aars -type f | sort | xargs md5sum; find src/main/res src/main/AndroidManifest.xml -type f | sort | xargs md5sum; md5sum aapt.sh) | md5sum | cut -d' ' -f1)
if [ -f $T/aapt.stamp ] && [ "$(cat $T/aapt.stamp)" = "$stamp" ] && [ -f $GEN/${APP//.//}/R.java ]; then
  exit 0
fi

rm -rf $T/aar $GEN
mkdir -p $T/aar $GEN $T/classes $T/test-classes
resdirs=()
packages=()
for scope in compile runtime provided test; do
  [ -d $T/aars/$scope ] || continue
  out=$T/classes
  [ $scope = test ] && out=$T/test-classes
  for aar in $T/aars/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    d=$T/aar/$name
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $out
    done
    if [ $scope != test ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt1 fix-ups for resources written for aapt2
      find "$d/res" -maxdepth 1 -type d -regex '.*-v\([3-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"( ?/>|></id>)#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
      find "$d/res" \( -path '*/layout*/*.xml' -o -path '*/xml*/*.xml' -o -path '*/menu*/*.xml' \) \
        -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      resdirs+=(-S "$d/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
  done
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
if ! aapt package -f -m --auto-add-overlay -J $GEN -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  "${assets[@]}" -I $FRAMEWORK -F $T/resources.ap_ > $T/aapt.log 2>&1; then
  grep -v 'nothing matches overlay file' $T/aapt.log >&2; exit 1
fi
R=$GEN/${APP//.//}/R.java
sed -i 's/public static final class \([a-z_]*\) {/public static class \1 {/' $R
kinds=$(sed -n 's/^    public static class \([a-z_]*\) {/\1/p' $R)

# R of each library package and of the app's shared package: subclasses of the app's R
for pkg in "${packages[@]}" $APP.shared; do
  [ $pkg = $APP ] && continue
  dir=$GEN/${pkg//.//}
  [ -f $dir/R.java ] && continue
  mkdir -p $dir
  { echo "package $pkg;"; echo "public final class R {"
    for k in $kinds; do echo "  public static final class $k extends $APP.R.$k {}"; done
    echo "}"; } > $dir/R.java
done
echo "$stamp" > $T/aapt.stamp
