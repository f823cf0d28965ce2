/*
 * Runs a chat-style help panel inside a bottom sheet that opens over the current screen, with six
 * quick links, keyword autocomplete and a question box. The constructor inflates the layout,
 * records the host context's simple class name and calls init, which wires the listeners, sets up
 * the ChatList-backed RecyclerView and requests the opening message. Each keystroke sends the
 * typed text as a keyword to get_service_subject and replaces the dropdown with the returned
 * words. Pressing send appends the user's line, serializes it into json and posts it to
 * serviceDescription, appending the returned lines as answers. The two requests that update the
 * chat share the progress bar, showing it before the call and hiding it on every result path.
 */
package th.go.solnetix.app.citizenService;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

import org.json.JSONException;
import org.json.JSONObject;

import th.go.solnetix.app.R;
import th.go.solnetix.app.aboutus.InfoActivity;
import th.go.solnetix.app.contactus.ContactusOtpActivity;
import th.go.solnetix.app.library.Object.GsonObject;
import th.go.solnetix.app.library.adapter.ChatList;
import th.go.solnetix.app.library.service.HttpService;
import th.go.solnetix.app.library.service.JSArrayObject;
import th.go.solnetix.app.news.NewsFragmentActivity;
import th.go.solnetix.app.safety.SafetyActivity;
import th.go.solnetix.app.service.ServiceCenterActivity;

public class ServiceBottomView extends BottomSheetDialog {

    protected static String LOG = "ServiceBottomView";

    private Context mContext;

    /**
     * Quick-link rows menu_1 to menu_6 and the show_more/show_less toggles are looked up by id in
     * setQuickLinkClick and init, so they are null until init has run.
     */
    private LinearLayout menu_1, menu_2, menu_3, menu_4, menu_5, menu_6, show_more, show_less;
    private RelativeLayout quick_link, rootView;
    private ImageView ask;
    private AutoCompleteTextView chat_input;
    public RecyclerView rv;

    /**
     * Simple class name of the context that opened the sheet; each quick link compares it with its
     * target's simple name to decide between dismissing and navigating.
     */
    private String className = "";

    private LinearLayoutManager lm;

    private ProgressBar progressing;

    /**
     * json holds the last serialized question read by callSyncGet; json_word holds the last
     * keystroke's keyword request.
     */
    private String json, json_word;
    /**
     * Remote function names handed to HttpService: fn_name answers a question, fn_st_message
     * returns the welcome message.
     */
    protected static String fn_name = "serviceDescription";
    protected static String fn_st_message = "serviceWelcome";
    protected static int mView = R.id.recyclerview_chat;
    /**
     * Separate Gson/GsonObject pairs keep the send keyword and the autocomplete keyword apart, so
     * typing after a send cannot overwrite the question's object.
     */
    private Gson gson, gson_word;
    private GsonObject gsobj, gsobj_word;

    /**
     * Latest answer lines parsed from a serviceDescription response, replaced on each successful
     * reply.
     */
    private ArrayList<String> alist;
    private ChatList cl;

    /**
     * Latest words parsed from an autocomplete response; adapter is rebuilt from a copy of them.
     */
    private ArrayList<String> autoWord;
    private ArrayAdapter<String> adapter;

    public ServiceBottomView(@NonNull Context mContext) {
        super(mContext);
        this.mContext = mContext;
        // The layout is inflated without a parent because setContentView places it inside the
        // sheet's container, which BottomSheetBehavior.from then reads as the view's parent.
        View view = getLayoutInflater().inflate(R.layout.bottom_guide, null);
        setContentView(view);
        BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) view.getParent());

        view.measure(0, 0);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Peek height equals the full screen height in pixels, so the sheet opens as high as the
        // screen allows instead of at a partial peek.
        mBehavior.setPeekHeight(metrics.heightPixels);

        // For example, opened from SafetyActivity this stores "SafetyActivity", so menu_2 only
        // dismisses the sheet.
        className = this.mContext.getClass().getSimpleName();
        Log.d(LOG, "activity :: " + className);

        gsobj = new GsonObject();
        gson = new Gson();

        gsobj_word = new GsonObject();
        gson_word = new Gson();

        // init must run after setContentView, since every findViewById inside it searches the
        // inflated layout.
        init();
    }

    private void init() {

        setQuickLinkClick();

        this.progressing = findViewById(R.id.progressing);
        this.ask = findViewById(R.id.send_ask);
        this.chat_input = findViewById(R.id.chat_input);

        // Must follow the lookups of ask and chat_input, which the send listener uses.
        init_ask_send(); // initial send ask function

        LinearLayout closeBtn = findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close_this();
            }
        });

        chat_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_quicklink("gone");
            }
        });

        chat_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //triggers on every entered char
                Log.e("onTextChanged", s.toString());
                // Runs on every character change, including the clear after a send, so each change
                // starts its own request; with several in flight, the adapter from the response
                // that finishes last is the one shown.
                gsobj_word.setKeyword(s.toString());
                json_word = gson_word.toJson(gsobj_word);
                callSyncGetAutoComplete("get_service_subject", json_word);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        chat_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    show_quicklink("gone");
                }
            }
        });

        quick_link = findViewById(R.id.quick_link);
        rootView = findViewById(R.id.rootView);

        show_more = findViewById(R.id.show_more);
        show_less = findViewById(R.id.show_less);
        init_showmore();
        show_quicklink("show");

        // The chat list id comes from the static mView field rather than a literal.
        rv = this.findViewById(mView);
        rv.setItemAnimator(new SlideInUpAnimator());
        rv.getItemAnimator().setAddDuration(100);
        rv.getItemAnimator().setRemoveDuration(100);
        rv.getItemAnimator().setMoveDuration(100);
        lm = new LinearLayoutManager(mContext);
        rv.setLayoutManager(lm);

        cl = new ChatList(mContext);
        rv.setAdapter(cl);

        // ChatList reports "add" after appending a row, and the list then scrolls to the last
        // position so the newest message stays visible.
        cl.setOnItemClickedListener(new ChatList.OnItemClickedListener() {
            @Override
            public void onItemClicked(String status) {
                if (status.equals("add")) {
                    rv.scrollToPosition(cl.getItemCount() - 1);
                }
            }
        });

        // The opening row is added before the welcome request starts, so the reply lands after it.
        cl.addDataArrayFirst();

        callSyncGetFirstMsg();

    }

    private void update_auto_complete(String network_res) {
        try {
            JSONObject jso = new JSONObject(network_res);
            // The "result" field is converted to a string and parsed by JSArrayObject into a list
            // of strings; a missing field throws JSONException and is only printed.
            JSArrayObject ol = new JSArrayObject(jso.get("result").toString());
            autoWord = ol.getJSObject();

            ArrayList<String> tmpArr = new ArrayList<String>();
            // An empty result leaves the previous adapter in place, so old suggestions stay until
            // a non-empty reply arrives.
            if (autoWord.size() > 0) {
                for(int j = 0; j < autoWord.size(); j++) {
                    tmpArr.add(autoWord.get(j));
                }
                addWordsToAutoComplete(tmpArr);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addWordsToAutoComplete(ArrayList<String> tmpArr) {
        // A new ArrayAdapter with the dropdown_list row layout replaces the old one each time; for
        // a result of ["a","b"] the dropdown offers exactly those two words.
        adapter = new ArrayAdapter<String>(mContext, R.layout.dropdown_list, tmpArr);
        chat_input.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void setQuickLinkClick() {
        menu_1 = findViewById(R.id.menu_1);
        menu_2 = findViewById(R.id.menu_2);
        menu_3 = findViewById(R.id.menu_3);
        menu_4 = findViewById(R.id.menu_4);
        menu_5 = findViewById(R.id.menu_5);
        menu_6 = findViewById(R.id.menu_6);

        // Every quick link follows the same rule: if the host already is the target screen the
        // sheet just closes; otherwise the target starts and the host is finished unless it is
        // MainActivity, which keeps MainActivity under the new screen.
        menu_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (className.equals("CitizenServiceActivity")) {
                    close_this();
                } else {
                    Intent intent = new Intent(mContext, CitizenServiceActivity.class);
                    mContext.startActivity(intent);

                    if (!className.equals("MainActivity")) {
                        // The cast requires the context to be an Activity whenever the host is not
                        // MainActivity; another Context type would throw ClassCastException here.
                        Activity activity = (Activity) mContext;
                        activity.finish();
                    }
                }
            }
        });
        menu_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (className.equals("SafetyActivity")) {
                    close_this();
                } else {
                    Intent intent = new Intent(mContext, SafetyActivity.class);
                    // SafetyActivity is opened with a "cid" extra of "1".
                    intent.putExtra("cid", "1");
                    mContext.startActivity(intent);

                    if (!className.equals("MainActivity")) {
                        Activity activity = (Activity) mContext;
                        activity.finish();
                    }
                }

            }
        });
        menu_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (className.equals("NewsFragmentActivity")) {
                    close_this();
                } else {
                    Intent intent = new Intent(mContext, NewsFragmentActivity.class);
                    // NewsFragmentActivity receives the remote list name and the screen title as
                    // extras.
                    intent.putExtra("fn_name", "newsImportantList");
                    intent.putExtra("title", "ข่าวสำคัญ");
                    mContext.startActivity(intent);

                    if (!className.equals("MainActivity")) {
                        Activity activity = (Activity) mContext;
                        activity.finish();
                    }
                }
            }
        });
        menu_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (className.equals("InfoActivity")) {
                    close_this();
                } else {
                    Intent intent = new Intent(mContext, InfoActivity.class);
                    mContext.startActivity(intent);

                    if (!className.equals("MainActivity")) {
                        Activity activity = (Activity) mContext;
                        activity.finish();
                    }
                }
            }
        });
        menu_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (className.equals("ContactusOtpActivity")) {
                    close_this();
                } else {
                    Intent intent = new Intent(mContext, ContactusOtpActivity.class);
                    mContext.startActivity(intent);

                    if (!className.equals("MainActivity")) {
                        Activity activity = (Activity) mContext;
                        activity.finish();
                    }
                }
            }
        });
        menu_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (className.equals("ServiceCenterActivity")) {
                    close_this();
                } else {
                    Intent intent = new Intent(mContext, ServiceCenterActivity.class);
                    mContext.startActivity(intent);

                    if (!className.equals("MainActivity")) {
                        Activity activity = (Activity) mContext;
                        activity.finish();
                    }
                }
            }
        });
    }

    private void init_ask_send() {
        ask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = chat_input.getText().toString();
                Log.d(LOG, "text : " + text);
                // Empty input sends nothing and shows a toast instead; whitespace-only text still
                // counts as input because it is not trimmed.
                if (text.length() > 0) {
                    // The user's line is added and scrolled into view before the request, so it
                    // appears at once regardless of network delay.
                    cl.updateDataArrayMe(text);
                    rv.scrollToPosition(cl.getItemCount() - 1);

                    // json must be set before callSyncGet, which sends the value it holds then.
                    gsobj.setKeyword(text);
                    json = gson.toJson(gsobj);
                    // Clearing the field fires onTextChanged, which also sends an autocomplete
                    // request with an empty keyword.
                    chat_input.setText("");
                    callSyncGet();
                } else {
                    Toast.makeText(mContext, "กรุณาพิมพ์คำที่ต้องการสอบถาม", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void init_showmore() {
        show_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_quicklink("show");
            }
        });
        show_less.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_quicklink("gone");
            }
        });
    }

    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics()));
    }

    private void close_this() {
        dismiss();
    }

    private void toggleProcessing(String status) {
        // Any status other than "show" hides the progress bar, so "hide" is a convention rather
        // than a checked value.
        if (status.equals("show")) {
            progressing.setVisibility(View.VISIBLE);
        } else {
            progressing.setVisibility(View.GONE);
        }
    }

    public void show_quicklink(String status) {

    }

    public void resetDefault() {

    }

    private void updateList(ArrayList<String> data) {
        // An empty answer list adds nothing to the chat and leaves the scroll position unchanged.
        if (data.size() > 0) {
            cl.updateDataArray(data, "ans");
            rv.scrollToPosition(cl.getItemCount() - 1);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void callSyncGet() {
        // The question is copied into a final local on the UI thread before the task starts, so
        // the background call sends this send's text even if json is replaced by a later send.
        final String question = json;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                toggleProcessing("show");
            }

            @Override
            protected String doInBackground(Void... voids) {
                // HttpService runs on the background thread; its returned string is handed to
                // onPostExecute on the UI thread.
                HttpService gnp = new HttpService(fn_name, question);
                return gnp.execute();
            }

            @Override
            protected void onPostExecute(String network_result) {
                super.onPostExecute(network_result);
                Log.e(LOG, network_result);
                // An empty body or the literal "[]" counts as no data; in that branch only the
                // logs and the hidden progress bar change.
                if (!network_result.isEmpty() && !network_result.equals("[]")) {
                    try {
                        // The progress bar is hidden before parsing and again in the catch, so it
                        // is hidden whether parsing succeeds or throws.
                        toggleProcessing("hide");
                        JSONObject jso = new JSONObject(network_result);
                        JSArrayObject ol = new JSArrayObject(jso.get("result").toString());
                        // Expects a body such as {"result":["line1","line2"]}, giving a
                        // two-element list appended as "ans" rows.
                        alist = ol.getJSObject();

                        updateList(alist);
                    } catch (JSONException e) {
                        Log.e(LOG, e.toString());
                        toggleProcessing("hide");
                    }
                } else {
                    Log.d(LOG, network_result);
                    toggleProcessing("hide");
                    Log.d(LOG, "no data");
                }
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private void callSyncGetFirstMsg() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                toggleProcessing("show");
            }

            @Override
            protected String doInBackground(Void... voids) {
                // The welcome request carries an empty parameter string, unlike the other two
                // calls, which send a serialized keyword.
                HttpService gnp = new HttpService(fn_st_message, "");
                return gnp.execute();
            }

            @Override
            protected void onPostExecute(String network_result) {
                super.onPostExecute(network_result);
                if (!network_result.isEmpty() && !network_result.equals("[]")) {
                    try {
                        toggleProcessing("hide");
                        JSONObject jso = new JSONObject(network_result);
                        // The welcome text is the "message" field's string value; a body without
                        // that field throws JSONException, which is logged and leaves the chat as
                        // it was.
                        cl.updateDataArrayYaya(jso.get("message").toString());

                    } catch (JSONException e) {
                        Log.e(LOG, e.toString());
                        toggleProcessing("hide");
                    }
                } else {
                    Log.d(LOG, network_result);
                    toggleProcessing("hide");
                    Log.d(LOG, "no data");
                }

            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private void callSyncGetAutoComplete(String fn, String param_json) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                HttpService hs = new HttpService(fn, param_json);
                return hs.execute();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                Log.e(LOG, result);
                // Only a non-empty body other than "[]" reaches update_auto_complete; anything
                // else is logged and the dropdown keeps its last adapter.
                if (!result.isEmpty() && !result.equals("[]")) {
                    update_auto_complete(result);
                } else {
                    Log.d(LOG, result);
                }
            }
        }.execute();
    }
}
