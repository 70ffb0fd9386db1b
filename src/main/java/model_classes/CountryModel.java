/*
 * Plain public fields describing one country: code, id, image and names.
 */
package model_classes;

public class CountryModel {
   public String code;
   public String id;
   public String image;
   public String name;
   public String short_name;
}
