/*
 * Stores chat entries as ChatItem records in arrival order and draws them with three layouts
 * chosen by the item's type. Every append goes through add, which notifies one inserted row and
 * then calls the listener, so callers never notify on their own. getItemViewType returns the
 * stored type. onCreateViewHolder maps that type to a layout and holder class, and
 * onBindViewHolder fills views by holder class, so the two mappings must stay in step.
 */
package th.go.solnetix.app.library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import th.go.solnetix.app.R;

/**
 * Chat of the service assistant: the user's questions ("me", right), the assistant's messages
 * ("yaya", left) and the answers found for a question ("ans", subject and description). After
 * every append the listener gets "add", so the host can scroll to the newest entry.
 */
public class ChatList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickedListener {
        void onItemClicked(String status);
    }

    /**
     * These values are both the item kinds and the view types RecyclerView receives. A new kind
     * needs its own branch in onCreateViewHolder, or it falls through to the answer layout.
     */
    private static final int TYPE_ME = 0;
    private static final int TYPE_YAYA = 1;
    private static final int TYPE_ANS = 2;

    /** One chat entry: its kind and the texts it shows. */
    private static class ChatItem {
        int type;
        String text;
        /**
         * Only answer rows show detail. It is never null, because every entry is built with "" or
         * with the result of text(), so the isEmpty check in binding cannot fail.
         */
        String detail;

        ChatItem(int type, String text, String detail) {
            this.type = type;
            this.text = text;
            this.detail = detail;
        }
    }

    private Context mContext;
    private List<ChatItem> slo;
    private OnItemClickedListener listener;

    public ChatList(Context mContext) {
        this.mContext = mContext;
        this.slo = new ArrayList<>();
    }

    public void setOnItemClickedListener(OnItemClickedListener listener) {
        this.listener = listener;
    }

    /**
     * The assistant's opening line, shown before the server's welcome message arrives.
     */
    public void addDataArrayFirst() {
        // The text comes from mContext's resources, so the context must still be usable when this
        // is called.
        add(new ChatItem(TYPE_YAYA, mContext.getString(R.string.chat_first_message), ""));
    }

    /** The question the user just sent. */
    public void updateDataArrayMe(String text) {
        add(new ChatItem(TYPE_ME, text, ""));
    }

    /** A message from the assistant, e.g. the welcome text. */
    public void updateDataArrayYaya(String text) {
        add(new ChatItem(TYPE_YAYA, text, ""));
    }

    /**
     * Answers to a question. With type "ans" each string is a JSON object whose subject and
     * description are shown; any other type shows each string as an assistant message.
     */
    public void updateDataArray(ArrayList<String> data, String type) {
        for (String s : data) {
            // type is tested for every string; a null type throws NullPointerException on the
            // first string, and empty data does nothing at all.
            if (type.equals("ans")) {
                // A string that is not a JSON object throws ClassCastException, and answers added
                // before it stay.
                JsonObject jo = (JsonObject) new JsonParser().parse(s);
                add(new ChatItem(TYPE_ANS, text(jo, "subject"), text(jo, "description")));
            } else {
                add(new ChatItem(TYPE_YAYA, s, ""));
            }
        }
    }

    private static String text(JsonObject jo, String key) {
        JsonElement e = jo.get(key);
        // A missing key or a JSON null gives "". For example, {"subject":"A"} yields an answer
        // whose description line is hidden.
        return (e == null || e.isJsonNull()) ? "" : e.getAsString();
    }

    private void add(ChatItem item) {
        slo.add(item);
        // The row is inserted before the listener runs, so a host that scrolls on "add" finds the
        // new row already present. Three answers trigger three "add" calls.
        notifyItemInserted(slo.size() - 1);
        if (listener != null) {
            listener.onItemClicked("add");
        }
    }

    @Override
    public int getItemCount() {
        return slo.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the stored kind directly, so each row's layout follows the constant it was added
        // with.
        return slo.get(position).type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Me and assistant rows share MessageHolder and differ only in layout; every other type
        // gets the answer layout and AnswerHolder.
        if (viewType == TYPE_ME) {
            return new MessageHolder(inflater.inflate(R.layout.list_chat_me, parent, false));
        } else if (viewType == TYPE_YAYA) {
            return new MessageHolder(inflater.inflate(R.layout.list_chat_yaya, parent, false));
        }
        return new AnswerHolder(inflater.inflate(R.layout.list_chat_ans, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChatItem item = slo.get(position);
        // The branch depends on the holder class rather than the type; this works because only the
        // answer type maps to AnswerHolder.
        if (holder instanceof AnswerHolder) {
            AnswerHolder ah = (AnswerHolder) holder;
            ah.subject.setText(item.text);
            ah.description.setText(item.detail);
            // Set both ways because recycled holders keep their last visibility.
            ah.description.setVisibility(item.detail.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            ((MessageHolder) holder).message.setText(item.text);
        }
    }

    static class MessageHolder extends RecyclerView.ViewHolder {
        TextView message;

        MessageHolder(View v) {
            super(v);
            message = (TextView) v.findViewById(R.id.message);
        }
    }

    static class AnswerHolder extends RecyclerView.ViewHolder {
        TextView subject;
        TextView description;

        AnswerHolder(View v) {
            super(v);
            subject = (TextView) v.findViewById(R.id.subject);
            description = (TextView) v.findViewById(R.id.description);
        }
    }
}
