/*
 * Plain public fields for one phone contact and its in-app status.
 */
package model_classes;

public class PhoneContact_Model {
    public  String  country_code;
    public  String  image;
    public  String  inApp_status;
    public  String  mobile_no;
    public  String  name;
    public  String  user_id;
    public  String  user_type;
}
