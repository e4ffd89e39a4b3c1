/*
 * Backs a scene name dialog list: position 0 is an editor row for typing a name of at most 18
 * characters, and each later position shows one of the given items. Binding the editor keeps its
 * EditText in nameInput and opens the keyboard; each label row gets a SceneItemClickListener with
 * its adapter position, one more than the item's index.
 */
package app.ui.pages;

import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

public class SceneNameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface ItemListener {
		/** index into items, with the name typed in the editor row. */
		void onItemSelected(int index, String name);
	}

	public ItemListener listener;
	public EditText nameInput;
	public final Casa casa;
	public final CharSequence[] items;

	public SceneNameAdapter(Casa casa, CharSequence[] items) {
		this.casa = casa;
		this.items = items;
		this.listener = null;
	}

	@Override
	public int getItemCount() {
		// One editor row plus one row per item; an empty array leaves only the editor.
		return 1 + this.items.length;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is the editor row and type 1 each label row.
		return (position == 0) ? 0 : 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		RecyclerView.ViewHolder viewHolder;
		if (viewType == 0) {
			View edit = inflater.inflate(R.layout.dialog_scene_name, parent, false);
			viewHolder = new NameHolder(edit);
		} else {
			viewHolder = new LabelHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
		}
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (getItemViewType(position) == 0) {
			NameHolder nameHolder = (NameHolder) holder;
			String hint = UiUtils.getString(casa, R.string.scenes_enterSceneName);
			// A trailing colon is dropped from the hint, e.g. "Name:" becomes "Name".
			if (!hint.isEmpty() && hint.charAt(hint.length() - 1) == ':') {
				hint = hint.substring(0, hint.length() - 1);
			}
			nameHolder.input.setHint(hint);
			// Kept so the typed name can be read when a label row is chosen.
			this.nameInput = nameHolder.input;
			nameHolder.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
			UiUtils.showKeyboard(casa, nameHolder.input);
		} else {
			LabelHolder labelHolder = (LabelHolder) holder;
			TextView label = labelHolder.label;
			// Position 1 shows items[0], since position 0 is the editor.
			label.setText(this.items[position - 1]);
			label.setTextColor(ContextCompat.getColor(casa, R.color.dialogContentColor));
			labelHolder.itemView.setOnClickListener(new SceneItemClickListener(this, position));
		}
	}

	public static class NameHolder extends RecyclerView.ViewHolder {

		public EditText input;

		public NameHolder(View view) {
			super(view);
			this.input = (EditText) view.findViewById(R.id.scene_name);
			EditText button = (EditText) view.findViewById(R.id.button_name);
		}

	}

	public static class LabelHolder extends RecyclerView.ViewHolder {

		public TextView label;

		public LabelHolder(View view) {
			super(view);
			this.label = (TextView) view.findViewById(android.R.id.text1);
		}

	}

}
