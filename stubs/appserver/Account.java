/*
 * Part of the app server stand-in (AppServer): an account as the stand-in keeps it.
 */
package appserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
    /** Friends by uid, each with the remark this account gave them (frdmark.php). */
    public final Map<String, String> friends = new HashMap<>();
    /** Who asked this account to be friends, by uid, with the source they asked from. */
    public final Map<String, Integer> askedBy = new HashMap<>();
    /** Messages queued for this account, oldest first, until getmsg.php hears them handled. */
    public final List<JSONObject> inbox = new ArrayList<>();
    /** Texts, pictures and videos this account has sent and received (sendscore, revscore). */
    public int sent, received;
    /** The last place the app sent (strangers.php, neighbor.php); none (NaN) before or after dellbs.php. */
    public double lat = Double.NaN, lng = Double.NaN;
}
