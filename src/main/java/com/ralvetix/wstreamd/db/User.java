package com.ralvetix.wstreamd.db;

/** Container for a user entry in the database.
 */
public class User
{
   /** Unique identifier for this user.
    */
   public int id;

   /** Name of the user.
    */
   public String name;

   /** Encrypted password of the user.
    */
   private String password;


   public User(int id, String name, String password)
   {
      this.id=id;
      this.name=name;
      this.password=password;
   }


   public int getID() {
      return id;
   }


   public String getPassword() {
      return password;
   }

}
