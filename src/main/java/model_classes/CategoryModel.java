/*
 * Holds one category's id and name plus a selection flag that callers toggle through
 * setIsSelected.
 */
package model_classes;

public class CategoryModel {
    public String cat_id;
    public String cat_name;
    private boolean isSelected;

    public boolean isSelected() {
        return isSelected;
    }
    public void setIsSelected(boolean _isSlected) {
        isSelected = _isSlected;
    }
}
