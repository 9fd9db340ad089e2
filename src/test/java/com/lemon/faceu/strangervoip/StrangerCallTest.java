package com.lemon.faceu.strangervoip;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.lemon.faceu.activity.ChooseSexActivity;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.uimodule.R2;
import com.lemon.faceuoversea.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appserver.AppServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Stranger calls from the contacts page: a stranger waiting is matched. */
@RunWith(RobolectricTestRunner.class)
public class StrangerCallTest {

    /** A request of another phone to the stand-in; its data. */
    static JSONObject post(String path, JSONObject body) throws Exception {
        Request request = new Request.Builder().url("https://" + AppServer.start().hostAndPort() + "/api/v3/" + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string()).optJSONObject("data");
        }
    }

    /** Another phone signs up with this name and sex; its uid and token. */
    static JSONObject otherPhone(String name, int sex) throws Exception {
        JSONObject mail = new JSONObject().put("mailaddr", name + "@example.com");
        post("reg/mail/submit", new JSONObject(mail.toString()).put("pwd", "secret1"));
        String token = post("reg/mail/verify", new JSONObject(mail.toString()).put("vcode", AppStart.code(name + "@example.com")))
                .getString("regtoken");
        JSONObject session = post("reg/mail/set_faceid", mail.put("regtoken", token).put("faceid", name));
        JSONObject me = new JSONObject().put("uid", session.getString("uid")).put("token", session.getString("token"));
        post("setuserinfov2.php", new JSONObject(me.toString()).put("nickname", name).put("sex", sex));
        return me;
    }

    /** Signs up on this phone as a woman and opens the stranger calls from the contacts page. */
    static StrangerVoipActivity openCalls() throws Exception {
        Activity main = AppStart.signUp("alice@example.com", "secret1").get();
        main.findViewById(R.id.rl_layout_three_tab_right).performClick();
        main.findViewById(R.id.view_entrance_portal).performClick();
        ChooseSexActivity choose = AppStart.started(ChooseSexActivity.class).get();
        AppStart.tap(choose.findViewById(R.id.btn_choose_sex_female));
        choose.findViewById(R.id.btn_choose_sex_sure).performClick();
        return AppStart.started(StrangerVoipActivity.class).get();
    }

    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) throws Exception {
        Object[] found = new Object[1];
        AppStart.await(() -> (found[0] = find(activity.getSupportFragmentManager().getFragments(), type)) != null);
        return type.cast(found[0]);
    }

    static Fragment find(java.util.List<Fragment> fragments, Class<?> type) {
        for (Fragment fragment : fragments) {
            Fragment inside = type.isInstance(fragment) ? fragment : find(fragment.getChildFragmentManager().getFragments(), type);
            if (inside != null) {
                return inside;
            }
        }
        return null;
    }

    /** Taps the OK of the prompt over this screen. */
    static void ok(android.view.View screen) throws Exception {
        AppStart.await(() -> screen.getRootView().findViewById(R2.IdResources.btn_positive) != null);
        screen.getRootView().findViewById(R2.IdResources.btn_positive).performClick();
    }

    @Test
    public void aStrangerWaitingIsMatched() throws Exception {
        post("stranger/match", otherPhone("bob", 1).put("sex", 0));
        StrangerVoipActivity calls = openCalls();
        calls.findViewById(R.id.btn_stranger_user_operate_start).performClick();
        ok(calls.getWindow().getDecorView());
        StrangerVoipVideoFragment call = shown(calls, StrangerVoipVideoFragment.class);
        ok(call.getView());  // matching on mobile data
        AppStart.await(() -> "bob".contentEquals(call.matcherNameText.getText()));
    }
}
