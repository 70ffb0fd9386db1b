/*
 * Plain public fields for one saved place: sender details, address type, coordinates, name and
 * list type.
 */
package model_classes;

public class FavoriteModel {
    public String address_sender_company_name;
    public String address_sender_name;
    public String address_sender_user_type;
    public String address_type;
    public String id;
    public double lat;
    public double lng;
    public String name;
    public boolean isProfileAddress;
    public String list_type;
}
