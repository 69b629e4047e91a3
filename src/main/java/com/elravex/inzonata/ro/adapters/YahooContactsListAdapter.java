/*
 * Shows one row per Yahoo Messenger contact, with a presence icon, the contact id and a display
 * name. The name is the address-book nickname if present, then the first and last name, and
 * otherwise the contact id. A recycled view is reused only if its root id marks it as a contact
 * row.
 */
package com.elravex.inzonata.ro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravex.android.adapters.BaseListAdapter;
import com.elravex.android.yahoo.messenger.model.YMAddressbookEntry;
import com.elravex.android.yahoo.messenger.model.YMContact;
import com.elravex.android.yahoo.messenger.model.YMPresence;
import com.elravex.inzonata.ro.R;

import java.util.List;

public final class YahooContactsListAdapter extends BaseListAdapter<YMContact> {

	public YahooContactsListAdapter(final Context context, final List<YMContact> data) {
		super(context, data);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		View view = convertView;

		if (view == null || view.getId() != R.id.list_item_yahoo_contact) {
			// The inflater is fetched from the context only when a new row must be inflated.
			final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE
			);
			view = layoutInflater.inflate(R.layout.list_item_yahoo_contact, null);
		}

		final YMContact contact = getItem(position);

		final YMPresence contactPresence = contact.getPresence();
		// A contact without presence gets a null state, which shows the offline icon.
		final YMPresence.State contactPresenceState = contactPresence != null ? contactPresence.getState() : null;

		final YMAddressbookEntry contactAddressBookEntry = contact.getAddressbookEntry();

		final ImageView imageStatus = (ImageView) view.findViewById(R.id.image_status);
		// Any known state other than OFFLINE or UNKNOWN counts as online; a missing state counts
		// as offline.
		imageStatus.setImageResource(contactPresenceState != null &&
			contactPresenceState != YMPresence.State.OFFLINE &&
				contactPresenceState != YMPresence.State.UNKNOWN ?
				R.drawable.icon_yahoo_presence_online : R.drawable.icon_yahoo_presence_offline);

		final TextView textId = (TextView) view.findViewById(R.id.text_contact_id);
		textId.setText(contact.getId());

		final TextView textName = (TextView) view.findViewById(R.id.text_contact_name);

		// Without an address-book entry the id is also used as the name.
		if (contactAddressBookEntry == null) {
			textName.setText(contact.getId());
		} else {
			final String contactNickname = contactAddressBookEntry.getNickname();
			if (contactNickname != null && contactNickname.length() > 0) {
				textName.setText(contactNickname);
			} else {

				final String contactFirstName = contactAddressBookEntry.getFirstName();
				final String contactLastName = contactAddressBookEntry.getLastName();
				// The names are used when at least one of them is non-empty; if both are null or
				// empty, the id is shown.
				if (
					(contactFirstName != null && contactFirstName.length() > 0) ||
					(contactLastName != null && contactLastName.length() > 0)
				) {

					// A non-null first name always gets a trailing space. For example, first "Ana"
					// with a null last name gives "Ana ", a null first name with last "Pop" gives
					// "Pop", and an empty first name with "Pop" gives " Pop".
					textName.setText(new StringBuilder()
						.append(contactFirstName != null ? contactFirstName + " " : "")
						.append(contactLastName != null ? contactLastName : "")
						.toString()
					);

				} else {
					textName.setText(contact.getId());
				}

			}
		}

		return view;

	}

}
