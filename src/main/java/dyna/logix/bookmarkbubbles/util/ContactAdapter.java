/*
 * Shows ListEntry contacts as inflated rows with a name and a photo, highlighting enabled entries.
 * getView binds the text and background, then for entries with a nonzero timestamp tags the
 * ImageView with that value and runs ContactPhotoTask. The task builds a contacts Data URI from
 * that id and sets it on the view in onPostExecute, but only if the view's tag is still that id.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dyna.logix.bookmarkbubbles.R;

import java.util.List;

public class ContactAdapter extends BaseAdapter {
    private List<ListEntry> contacts;
    private LayoutInflater inflater;    
    private int highlightColor;
    public ContactAdapter(Context context, List<ListEntry> contactsIn) { 
        highlightColor = context.getResources().getColor(R.color.highlight);
        contacts=contactsIn;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		if (position < contacts.size()) {
			return contacts.get(position);
		}
		// Out-of-range positions return the last contact, or null when the list is empty.
		return (contacts.size() == 0) ? null : contacts.get(contacts.size() - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    public class ContactPhotoTask extends AsyncTask<Object, Void, Void> {   	
    	ImageView imageView;
    	Long contactId; 
        Uri photoUri=null;
    	 
    	@Override
    	protected Void doInBackground(Object... params) {
            imageView=(ImageView)params[0]; 
    		contactId = (Long) params[1];
            // The id is appended as the last path segment of the Data content URI.
            photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, contactId);
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Void result) {
    		// skip if the view has been recycled for another entry
    		if (photoUri!=null && imageView.getTag()==contactId) try{
                imageView.setImageURI(photoUri);
            }catch(Exception ex){ 
                // If the URI cannot be shown, the help drawable is set instead.
                imageView.setImageResource(R.drawable.m_help);
            }
            
            
    		super.onPostExecute(result);
    	}
    }
	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
        ListEntry contact=(ListEntry)contacts.get(position);
		if (view == null) view = inflater.inflate(R.layout.contact_item, null);

        TextView textView=(TextView)view.findViewById(R.id.textView);
        ImageView imageView=(ImageView)view.findViewById(R.id.imageView);
        textView.setText(contact.value); 
        view.setBackgroundColor(contact.enabled?highlightColor:0);
        try{
            // The timestamp field serves as the contact id here; 0 means no photo, so the generic
            // contacts icon is shown.
            if(contact.timestamp!=0){
                imageView.setTag(contact.timestamp); 
                new ContactPhotoTask().execute(imageView,imageView.getTag());                
            }else imageView.setImageResource(R.drawable.ic_contacts);
        }catch(Exception ex){
        }
        
        return view;
	}
}
