package ru.cyvavo.together.views.list;

/**
 * Callbacks for delete, share and edit actions on a list item, identified by its position.
 */
public interface IEditToolActions {
		public void onDeleteItem(int position);
		
		public void onShareItem(int position);
		
		public void onEditItem(int position);
}
