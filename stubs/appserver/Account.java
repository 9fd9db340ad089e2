/*
 * Part of the app server stand-in (AppServer): an account as the stand-in keeps it.
 */
package appserver;

public class Account {
    public String uid;
    public String faceId;
    public String token;
    public String password;
    public String phone;
    public String mail;
    public String nickName;
    public int sex;
    /** The key the app's messages are encrypted with, handed out at sign-in. */
    public String key;
    /** The profile picture's URL, and the introduction's picture, video and status. */
    public String figure = "";
    public String introPic = "";
    public String introVideo = "";
    public int introStatus;
    /** The faceu id may be changed once. */
    public boolean faceIdChanged;
    /** What a Facebook or QQ sign-in names this account by. */
    public String thirdKey;
}
