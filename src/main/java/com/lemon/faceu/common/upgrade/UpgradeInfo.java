/*
 * Holds one upgrade description read from JSON, either from a raw string through parseJson or from
 * an already parsed object through fillFields.
 */
package com.lemon.faceu.common.upgrade;

import android.text.TextUtils;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class UpgradeInfo
{
    public int warnType;
    public String content;
    public String name;
    public String downloadUrl;
    public String version;
    public String title;
    public String md5;

    public void parseJson(String json)
    {
        // Empty input or malformed JSON leaves every field at its previous value, which for a new
        // object is null or 0.
        if (!TextUtils.isEmpty(json))
        {
            try
            {
                fillFields(NBSJSONObjectInstrumentation.init(json));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void fillFields(JSONObject obj)
    {
        // optString and optInt give an empty string or 0 for absent keys instead of throwing; the
        // JSON keys differ from the field names, such as downloadurl, warntype and md5apk.
        this.content = obj.optString("content");
        this.downloadUrl = obj.optString("downloadurl");
        this.name = obj.optString("name");
        this.title = obj.optString("title");
        this.version = obj.optString("version");
        this.warnType = obj.optInt("warntype");
        this.md5 = obj.optString("md5apk");
    }
}
