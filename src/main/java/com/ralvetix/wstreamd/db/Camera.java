package com.ralvetix.wstreamd.db;

import com.ralvetix.wstreamd.Crypt;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** Container for a camera entry in the database.
 */
public class Camera
{
   /** The URL the camera stream is pulled from.
    */
   public String pullURL;

   /** Name of the camera.
    */
   public String name;

   /** Password required to view camera.
    */
   public String password;

   /** Description of camera.
    */
   public String description;

   /** Unique identifier for this camera.
    */
   public int id;

   /** Whether the camera video available.
    */
   public boolean video;

   /** Whether the camera audio is available.
    */
   public boolean audio;

   /** Whether the camera's chat is available.
    */
   public boolean chat;

   /** Whether this camera is active.
    */
   public boolean active;

   /** A list of user IDs that are authorized for this camera. If the list is
    * empty, anyone can access camera.
    */
   public Set users=new HashSet();

   /** Path to a script for the stream.
    */
   public String scriptFile;


   /** Construct camera with a list of user IDs.
    */
   public Camera(int id, String name, String password, String description,
                 boolean video, boolean audio, boolean chat, List userIDList)
   {
      this.id=id;
      this.name=name;
      this.password=password;
      this.description=description;
      this.video=video;
      this.audio=audio;
      this.chat=chat;

      // A null list leaves users empty, which authorizes everyone. Elements must be Strings and
      // are parsed with Integer.decode, so "12", "0x0C" and "#C" all give 12, and a leading zero
      // means octal: "010" gives 8. Null or non-numeric entries are skipped silently, and
      // duplicates collapse in the Set.
      if (userIDList!=null) {
         Integer userID;
         for (Iterator iter=userIDList.iterator() ; iter.hasNext() ; ) {
            try {
               userID=Integer.decode((String)iter.next());
               users.add(userID);
            } catch (NumberFormatException nfe) {
            } catch (NullPointerException npe) {
            }
         }
      }

      // Every camera starts inactive, including those built by CameraDAO from database rows.
      this.active=false;
   }

   /** Construct camera with a list of user IDs, a pull URL and a script file.
    */
   public Camera(int id, String name, String password, String description,
                 boolean video, boolean audio, boolean chat,  List userIDList,
                 String pullURL, String scriptFile)
   {
      this(id, name, password, description, video, audio, chat, userIDList);
      // Set after the base constructor, which leaves both null.
      this.pullURL=pullURL;
      this.scriptFile=scriptFile;
   }


   public int getID() {
      return id;
   }


   public String getName() {
      return name;
   }


   public String getPassword() {
      return password;
   }


   public String getDescription() {
      return description;
   }


   public boolean hasVideo() {
      return video;
   }


   public boolean hasAudio() {
      return audio;
   }


   public boolean hasChat() {
      return chat;
   }

   /** Returns the HashSet of user IDs that are assigned to this camera.
    */
   public Set getUsers() {
      return users;
   }

   /** Returns the path to the script file of the stream.
    */
   public String getScriptFile() {
      return scriptFile;
   }

   /** Returns the URL for grabbing the remote stream.
    */
   public String getPullURL() {
      return pullURL;
   }


   /** Whether pass is the password whose crypt(3) hash the camera stores.
    */
   public boolean passwordMatches(String pass) {
      return null != pass && null != password && password.equals(Crypt.crypt(password, pass));
   }


   /** Indicates whether the camera is viewable by user ID 0.
    */
   public boolean isPublic() {
      // True when users is empty or contains 0.
      return authorized(0);
   }


   /** Whether a given user ID is authorized for the camera.
    */
   public boolean authorized(int userID) {
      boolean isAuthorized = true;
      Integer id=new Integer(userID);

      // An empty set means open to everyone. Example: with users {3, 5}, authorized(5) is true and
      // authorized(7) is false; with an empty set any ID is authorized.
      if (users.size()!=0 && users.contains(id)==false) {
         isAuthorized=false;
      }
      return isAuthorized;
   }


   /** Returns a string name|password|description|id|video|audio suitable for readable output.
     */
   public String toString() {
      StringBuffer sb=new StringBuffer();
      sb.append(name);
      sb.append("|");
      sb.append(password);
      sb.append("|");
      sb.append(description);
      sb.append("|");
      sb.append(id);
      sb.append("|");
      sb.append(video);
      sb.append("|");
      sb.append(audio);
      return sb.toString();
   }

}
