/*
 * Hosts the editor for one sticker effect stored as a params.txt file in a folder under
 * FilterConfig.baseDir, choosing a single-filter or multi-section editing fragment by the file's
 * JSON content. Each onResume reloads the file through loadConfig, which picks the effect name,
 * detects the format, parses it and swaps the matching fragment into R.id.rl_data_container. A
 * completion callback opens an action menu whose choice comes back through onFragmentResult and
 * leads to switching, creating, copying or converting effects, each of which ends by reloading.
 * Pressing back writes the fragment's current state to disk before the default handling runs.
 */
package com.lemon.faceu.editor.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.editor.R;
import com.lemon.faceu.openglfilter.gpuimage.multisection.FilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.base.FilterParser;
import com.lemon.faceu.sdk.utils.FileUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.widget.MenuDialog;
import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor screen for one sticker effect; currentName, isMultiSection and activeFragment are shared
 * state that loadConfig rewrites on every reload and the menu actions read.
 */
@NBSInstrumented
public class StickerConfigActivity extends FuActivity implements ArrayStringCodec.CompletionCallback, TraceFieldInterface
{
    /**
     * Fragment set by the last successful loadConfig; onKeyDown offers it key events before the
     * activity handles them.
     */
    FuFragment activeFragment = null;
    /**
     * Effect name, also the folder name under FilterConfig.baseDir, used to build every params.txt
     * path here.
     */
    String currentName;
    /**
     * True when the loaded JSON has a "statemachine" key; it hides the "convert to multi-section"
     * menu item and picks the fragment type.
     */
    boolean isMultiSection = false;


    @Override
    protected boolean isFullScreen()
    {
        return false;
    }

    @Override
    protected int getContentLayoutId()
    {
        return R.layout.activity_sticker_config;
    }

    @Override
    protected void initContent(FrameLayout content, Bundle savedInstanceState)
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        setStatusBarVisible();
        // Reloads on every resume, so changes made in SwitchFilterActivity show when the user
        // returns.
        loadConfig();
    }

    /**
     * Builds the action menu; its item ids 0 to 4 must match the switch in onFragmentResult, and
     * request code 1 routes the choice there.
     */
    @Override
    public void onComplete()
    {
        MenuDialog menu = new MenuDialog();
        menu.addItem(0, "切换特效");
        menu.addItem(1, "添加多阶段特效");
        menu.addItem(2, "添加动态贴纸");
        menu.addItem(3, "复制特效");
        // Item 4 is offered only for single-filter effects, since a multi-section file already has
        // a state machine.
        if(!isMultiSection) {
            menu.addItem(4, "转换为多阶段");
        }
        menu.setNegativeButton(getString(R.string.str_cancel), true, 0xFF11CA9D);
        startFragment(1, menu.build());
    }

    @Override
    public void onFragmentResult(int reqCode, int resultCode, Bundle reqData, Bundle resultData)
    {
        // Request code 1 is the action menu; code 2 is the overwrite prompt raised by
        // createSticker. Code 3, the copy "already exists" notice, needs no handling and only
        // reaches super.
        if(1 == reqCode) {
            if(resultCode == Activity.RESULT_OK) {
                int selectID = resultData.getInt("menufragment:result");
                switch(selectID) {
                    case 0:
                        openSwitchFilter();
                        break;
                    case 1:
                        showNewNameDialog(true);
                        break;
                    case 2:
                        showNewNameDialog(false);
                        break;
                    case 3:
                        showCopyNameDialog();
                        break;
                    case 4:
                        convertToMultiSection();
                        break;
                    default:
                        break;
                }
            }
        } else if(2 == reqCode) {
            if(Activity.RESULT_OK == resultCode) {
                // Overwrite confirmed: the name and type saved in the prompt's params are read
                // back and createSticker runs again with checkExisting false, so the prompt is not
                // shown a second time.
                createSticker(false, resultData.getBoolean("isMultiSection"), resultData.getString("newFilterName"));
            }
        }
        super.onFragmentResult(reqCode, resultCode, reqData, resultData);
    }

    /**
     * Rewrites the current single-filter params.txt in the group format and reloads. For example,
     * a file whose JSON has only an itemList is parsed into a config, built into a FilterGroup
     * rooted at the effect folder, serialized, and written back as one line.
     */
    void convertToMultiSection()
    {
        String filterDir = FilterConfig.baseDir + "/" + currentName;
        String filterFilename = filterDir + "/params.txt";
        com.lemon.faceu.openglfilter.gpuimage.sticker.FilterConfig filterConfig;

        try {
            FileInputStream inputStream = new FileInputStream(new File(filterFilename));
            String configJson = FileUtils.readString(inputStream);
            inputStream.close();
            filterConfig = FilterParser.parseConfig(configJson);
        } catch(Exception e) {
            Logger.e("StickerConfigActivity", "parse failed", e);
            Toast.makeText(this, "读取文件失败！", Toast.LENGTH_LONG).show();
            return;
        }

        FilterGroup filterGroup = FilterParser.buildGroup(filterDir, filterConfig);

        try {
            JSONObject configObj = FilterParser.serialize(filterGroup);
            String configJson;
            // Both branches yield the JSON text that is written as the file's only line.
            if(configObj instanceof JSONObject){
                configJson = NBSJSONObjectInstrumentation.toString(configObj);
            }else{
                configJson = configObj.toString();
            }
            List<String> configLines = new ArrayList<>();
            configLines.add(configJson);
            FileUtil.writeLinesToFile(filterFilename, configLines);
            // The reload sees the new format, sets isMultiSection and shows the multi-section
            // fragment.
            loadConfig();
        } catch(Exception e) {
            Logger.e("StickerConfigActivity", "parse failed", e);
            Toast.makeText(this, "读取文件失败！", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Serializes whatever fragment is in the data container and saves it under currentName; with
     * no fragment there, nothing is written.
     */
    void saveCurrentConfig()
    {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.rl_data_container);
        if(null != currentFragment) {
            try {
                // A SingleFilterFragment serializes straight to a string; any other fragment in
                // the container is treated as a MultiSectionFragment whose collected group
                // serializes to a JSONObject.
                if(currentFragment instanceof SingleFilterFragment) {
                    String configJson = FilterParser.serialize(((SingleFilterFragment)currentFragment).readConfig());
                    FilterConfig.saveConfig(currentName, configJson);
                } else {
                    JSONObject configObj = FilterParser.serialize(((MultiSectionFragment)currentFragment).collectConfig());
                    String configJson;
                    if(configObj instanceof JSONObject){
                        configJson = NBSJSONObjectInstrumentation.toString(configObj);
                    }else{
                        configJson = configObj.toString();
                    }
                    FilterConfig.saveConfig(currentName, configJson);
                }
            } catch(JSONException e1) {
                Toast.makeText(this, R.string.str_save_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The active fragment handles the key first; if it consumes it, nothing is saved and the
        // default handling is skipped.
        boolean handled = false;
        if(activeFragment != null){
            handled = activeFragment.onKeyDown( keyCode, event );
        }
        if(handled){
            return true;
        }
        // Saving on the key-down of back runs before super gets the event.
        if(KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
            saveCurrentConfig();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Steps run in a fixed order: take the name, make sure params.txt exists, read it, detect the
     * format, parse, then swap fragments. Any failure shows a toast and returns before the swap,
     * so the previously shown fragment stays.
     */
    void loadConfig()
    {

        // The name comes from FilterConfig.generateName() on every call, replacing whatever
        // currentName held before.
        currentName = FilterConfig.generateName();

        String configFilename = FilterConfig.baseDir + "/" + currentName + "/params.txt";
        File configFile = new File(configFilename);
        // start from an empty item list when no config has been written yet
        if(!configFile.exists()){
            FilterConfig.saveConfig(currentName, "{\"itemList\":[]}");
        }

        String filterConfigStr;
        try {
            FileInputStream inputStream = new FileInputStream(configFile);
            filterConfigStr = FileUtils.readString(inputStream);
            inputStream.close();
        } catch(IOException e) {
            Logger.e("StickerConfigActivity", "parse failed", e);
            Toast.makeText(this, "读取文件失败！", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            JSONObject filterJson = NBSJSONObjectInstrumentation.init(filterConfigStr);
            // The presence of "statemachine" alone decides the format: the multi-section template
            // written by createSticker has it, the single-filter one does not.
            isMultiSection = filterJson.has("statemachine");
        } catch(JSONException e) {
            Logger.e("StickerConfigActivity", "parse failed", e);
            Toast.makeText(this, "文件格式有误！", Toast.LENGTH_LONG).show();
            return;
        }

        com.lemon.faceu.openglfilter.gpuimage.sticker.FilterConfig filterConfig = null;
        FilterGroup filterGroup = null;

        String filterDir = FilterConfig.baseDir + "/" + currentName;

        try {
            if(isMultiSection) {
                // Group parsing takes the folder as well as the text, while single configs are
                // parsed from the text alone.
                filterGroup = FilterParser.parseGroup(filterDir, filterConfigStr);
            } else {
                filterConfig = FilterParser.parseConfig(filterConfigStr);
            }
        } catch(Exception e) {
            Logger.e("StickerConfigActivity", "parse failed, ", e);
            Toast.makeText(this, "解析数据失败！", Toast.LENGTH_SHORT).show();
            return;
        }

        if(isMultiSection) {
            MultiSectionFragment fragment = new MultiSectionFragment();
            fragment.bindEffect(currentName, filterGroup);
            // Both fragment kinds get the same setup: no back control of their own, shown
            // in-screen and visible, then they replace the container's content.
            fragment.setBackEnabled(false);
            fragment.setInScreen(true);
            fragment.setFragmentVisible();
            getSupportFragmentManager().beginTransaction().replace(R.id.rl_data_container, fragment).commit();
            activeFragment = fragment;
        } else {
            SingleFilterFragment fragment = new SingleFilterFragment();
            fragment.bindConfig(currentName, filterConfig);
            fragment.setBackEnabled(false);
            fragment.setInScreen(true);
            fragment.setFragmentVisible();
            getSupportFragmentManager().beginTransaction().replace(R.id.rl_data_container, fragment).commit();
            activeFragment = fragment;
        }
    }

    void openSwitchFilter()
    {
        startActivity(new Intent(this, SwitchFilterActivity.class));
    }

    /**
     * Writes a new effect folder with a starter params.txt, registers it and reloads. With
     * checkExisting true and the folder already present, it only raises the overwrite prompt
     * (request code 2) carrying the name and type, and returns.
     */
    void createSticker(boolean checkExisting, final boolean isMultiSection, String newFilterName)
    {
        if(checkExisting && new File(FilterConfig.baseDir + "/" + newFilterName).exists()) {
            AlertDialogParams params = new AlertDialogParams();
            params.setNegativeText(getString(R.string.str_cancel));
            params.setContent("已经存在 " + newFilterName + " 了，是否覆盖？");
            params.setPositiveText(getString(R.string.str_ok));
            params.getParams().putBoolean("isMultiSection", isMultiSection);
            params.getParams().putString("newFilterName", newFilterName);
            startFragment(2, params.toProvider());
            return;
        }

        this.currentName = newFilterName;

        String content;
        if(isMultiSection) {
            // Multi-section starter: one section "config" lasting 3 with the "__empty__" filter,
            // set as the initial section, plus one state-machine entry from "config" to "config"
            // with triggerType 10.
            content = "{\"filterlist\": [], \"initsection\": \"config\","
                    + " \"sections\": [{\"duration\": 3, \"filterlist\": [\"__empty__\"], "
                    + "\"sectionname\": \"config\", \"tips\": \"测试配置\"} ],"
                    + " \"statemachine\": [{\"newsection\": \"config\", "
                    + "\"oldsection\": \"config\", \"triggerType\": 10 } ] }";
        } else {
            content = "{\"itemList\": []}";
        }
        // The folder is created before saveConfig writes params.txt into it.
        StringUtils.makeDirs(FilterConfig.baseDir + "/" + newFilterName);
        FilterConfig.saveConfig(newFilterName, content);
        try {
            FilterConfig.registerConfig(newFilterName);
        } catch(Exception e) {
            // A registration failure only shows a toast; the written files stay and the reload
            // still runs.
            Toast.makeText(this, "添加失败！", Toast.LENGTH_SHORT).show();
        }
        loadConfig();
    }

    /**
     * Asks for a name and passes the raw text to createSticker with the existence check on; the
     * multiSection flag picks which starter template is written.
     */
    void showNewNameDialog(final boolean multiSection)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("输入新特效名称");
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(editText);
        builder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String newName = editText.getText().toString();
                createSticker(true, multiSection, newName);
            }
        });

        builder.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Same name prompt as showNewNameDialog, but the confirmed name goes to copySticker.
     */
    void showCopyNameDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("输入新特效名称");
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(editText);
        builder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String newName = editText.getText().toString();
                copySticker(true, newName);
            }
        });

        builder.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Copies the current effect folder to a new name, registers it and reloads. With isUserInput
     * true and the target folder present, it only shows a notice (request code 3) and copies
     * nothing.
     */
    void copySticker(boolean isUserInput, String newFilterName)
    {

        if(isUserInput && new File(FilterConfig.baseDir + "/" + newFilterName).exists()) {
            AlertDialogParams params = new AlertDialogParams();
            params.setNegativeText(getString(R.string.str_cancel));
            params.setContent("已经存在 " + newFilterName + " 了！");
            startFragment(3, params.toProvider());
            return;
        }
        try {
            FileUtil.copyDirectory(new File(FilterConfig.baseDir + "/" + this.currentName),
                    new File(FilterConfig.baseDir + "/" + newFilterName));
        } catch(IOException e) {
            // A failed copy returns before registering, so currentName is not changed.
            Toast.makeText(this, "复制失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            FilterConfig.registerConfig(newFilterName);
        } catch(Exception e) {
            // A registration failure after a good copy still goes on to set the name and reload.
            Toast.makeText(this, "复制失败！", Toast.LENGTH_SHORT).show();
        }
        currentName = newFilterName;
        loadConfig();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Tracing starts after super.onCreate, once the base activity has been set up.
        NBSTraceEngine.startTracing(getClass().getName());
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        // The tracing agent is told about the post-create, post-resume, start and stop events
        // before the matching super call runs.
        NBSEventTraceEngine.onPostCreateEvent(getClass().getName());
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume()
    {
        NBSEventTraceEngine.onPostResumeEvent(getClass().getName());
        super.onPostResume();
    }

    @Override
    public void onStart()
    {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
    }

    @Override
    public void onStop()
    {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
