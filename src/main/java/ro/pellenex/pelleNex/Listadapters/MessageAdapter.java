/*
 * Renders a chat as an expandable list where each group is one day and each child row is a message
 * taken from one flat list shared by all days, located through the group's offset. Messages with
 * sender id 1 get the outgoing style and all others the incoming style; route messages are parsed
 * from JSON into a numbered list of place names, and refuel messages use their own display text.
 * Tapping an unread incoming message marks it read through the view model given to setViewModel,
 * and a spinner or icon shows each message's delivery status.
 */
package ro.pellenex.pelleNex.Listadapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.ConnectionDetector;
import ro.pellenex.pelleNex.Tools.Constants;
import ro.pellenex.pelleNex.Tools.DateUtils;
import ro.pellenex.pelleNex.Tools.ViewModel.ChatViewModel;
import ro.pellenex.pelleNex.types.Group;
import ro.pellenex.pelleNex.types.Message;

public class MessageAdapter extends BaseExpandableListAdapter {
    private final static String TAG = "MessageAdapter";

    private Activity context;
    /**
     * Each group supplies the index of its first message in children (its offset) and how many
     * messages it holds (its child count).
     */
    private List<Group> groups;
    private List<Message> children;

    private LayoutInflater inflater;
    private SimpleDateFormat formatDate;
    private SimpleDateFormat formatTime;

    private ChatViewModel viewModel;

    public MessageAdapter(Activity context, ArrayList<Group> groups,
                          ArrayList<Message> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
        this.formatDate = new SimpleDateFormat("dd.MM.yyyy EEE");
        this.formatTime = new SimpleDateFormat("HH:mm");
        this.inflater = context.getLayoutInflater();
    }

    /**
     * Removes one <nav>...</nav> pair and shows the enclosed text bold in blue. Start is where
     * "<nav>" began, which after removing that 5-character tag is where the enclosed text begins;
     * the closing tag's index minus 5 is where it ends. For "Go <nav>Home</nav>", start is 3 and
     * end is 12 - 5 = 7, spanning "Home" in "Go Home". Text without both tags leaves the view
     * unchanged.
     */
    private void colorText(TextView goto_navigation, String text) {
        if ((text.contains("<nav>") && text.contains("</nav>"))) {
            int start = text.indexOf("<nav>");
            int end = text.indexOf("</nav>") - 5;
            text = text.replace("<nav>", "");
            text = text.replace("</nav>", "");
            SpannableStringBuilder message = new SpannableStringBuilder(text);
            ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.parseColor("#0009b8"));
            StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
            message.setSpan(foregroundSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            message.setSpan(boldSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            goto_navigation.setText(message);
        }
    }

    /**
     * Measures the last laid-out line at the view's text size, or the whole string when the line
     * count is 0, and if that width plus a 10-pixel margin is wider than the text view minus the
     * status container, a newline is appended so the status icons fall below the text.
     */
    private void fixStatusPosition(TextView messageText, LinearLayout statusContainer, String messageString) {
        float textSize = messageText.getTextSize();
        int lines = messageText.getLineCount();

        Paint paint = new Paint();
        paint.setTextSize(textSize);

        float textWidth;
        if (lines == 0) {
            textWidth = paint.measureText(messageString);
        } else {
            String lastLine = messageString.substring(
                    messageText.getLayout().getLineStart(lines-1),
                    messageText.getLayout().getLineEnd(lines-1));

            textWidth = paint.measureText(lastLine);
        }

        if ((textWidth + 10) > (messageText.getWidth() - statusContainer.getWidth())) {
            if (messageString.contains("<nav>")) {
                colorText(messageText, messageString + "\n");
            } else {
                messageText.setText(messageString + "\n");
            }
        } else {
            if (messageString.contains("<nav>")) {
                colorText(messageText, messageString + "\n");
            } else {
                messageText.setText(messageString);
            }
        }
    }

    /**
     * Builds a geo: URI whose query is "latitude,longitude" and starts whatever activity handles
     * ACTION_VIEW for it.
     */
    private void showNavigationPicker(Double latitude, Double longitude) {
        Uri navigation = Uri.parse("geo:0,0?q=" + String.valueOf(latitude) + "," + String.valueOf(longitude));
        Intent navigationIntent = new Intent(Intent.ACTION_VIEW, navigation);
        context.startActivity(navigationIntent);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A new row is inflated on every call rather than reusing convertView, so each row starts
        // with empty message text; the empty-text check further down depends on that.
        View itemView = inflater.inflate(R.layout.message_list_item, null);
        ChildViewHolder viewHolder = new ChildViewHolder();

        viewHolder.messageText = (TextView) itemView.findViewById(R.id.message_text);
        viewHolder.messageTime = (TextView) itemView.findViewById(R.id.message_time);
        viewHolder.inImages = (LinearLayout)itemView.findViewById(R.id.in_images);
        viewHolder.outImages = (LinearLayout)itemView.findViewById(R.id.out_images);
        viewHolder.messageContainer = (RelativeLayout)itemView.findViewById(R.id.message_container);

        viewHolder.statusSpinner = (ProgressBar)itemView.findViewById(R.id.status_spinner);
        viewHolder.statusImage = ((ImageView)itemView.findViewById(R.id.status_image));
        viewHolder.statusContainer = (LinearLayout) itemView.findViewById(R.id.status_container);
        itemView.setTag(viewHolder);

        ChildViewHolder holder = (ChildViewHolder) itemView.getTag();

        // With an offset of 5, child 2 of this group is children.get(7).
        int days_offset = groups.get(groupPosition).getOffset();
        final Message child = children.get(days_offset + childPosition);

        holder.messageTime.setText(DateUtils.dateToString(child.getDate(), "HH:mm"));
        String messageString = child.getText();

        if (child.getSenderId() == 1) {
            if (child.getType() == 0) {
                // Each pass deletes every pair of spaces outright rather than collapsing it, so "a
                // b" becomes "ab" and "a   b" becomes "a b"; the loop stops once no two spaces are
                // adjacent.
                while (messageString.contains("  ")) {
                    messageString = messageString.replace("  ", "");
                }
                // Normalises the "<nav >" spelling so later checks for "<nav>" find it.
                messageString = messageString.replace("<nav >", "<nav>");
            } else if (child.getType() == 1) {
                // Type 1 text is JSON whose "w" array lists route points, each with a description
                // "d" and a name "n"; the last element is handled apart as the final destination.
                String p2 = child.getText();
                Log.e(TAG, p2);
                try {
                    JSONObject resp = new JSONObject(p2);
                    JSONArray points = resp.getJSONArray("w");
                    JSONObject last_point = points.getJSONObject(points.length() - 1);
                    final ArrayList<String> names_list = new ArrayList<>();

                    // With three points where only the second has an empty description, the
                    // entries read "1. d1, n1", "2. n2", "3. d3, n3", each followed by a blank
                    // line except the last, which gets one newline.
                    messageString = context.getString(R.string.next_destinations) + "\n\n";
                    for (int index = 0; index < (points.length() - 1); index++) {
                        JSONObject ob = points.getJSONObject(index);
                        String point_description = ob.getString("d");

                        messageString += (index + 1) + ". ";

                        if (point_description != null && !point_description.isEmpty()) {
                            messageString += point_description + ", ";
                        }

                        messageString += ob.getString("n") + "\n\n";
                        names_list.add(ob.getString("n"));
                    }

                    // At this stage names_list holds every earlier point's name, so its size plus
                    // one numbers the last point.
                    messageString += (names_list.size() + 1) + ". ";
                    String point_description = last_point.getString("d");
                    if (point_description != null && !point_description.isEmpty()) {
                        messageString += point_description + ", ";
                    }
                    messageString += last_point.getString("n") + "\n";
                    names_list.add(last_point.getString("n"));

                    SpannableString spanText = new SpannableString(messageString);
                    // indexOf finds a name's first occurrence in the whole text, so a name that
                    // also appears in the heading, a description or an earlier entry gets its
                    // spans at that earlier spot.
                    for (int index = 0; index < names_list.size(); index++) {

                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setUnderlineText(false);
                            }

                            @Override
                            public void onClick(View widget) {
                            }
                        };
                        int start_place = messageString.indexOf(names_list.get(index));
                        int end_place = start_place + names_list.get(index).length();

                        // Names become clickable only for read messages; LinkMovementMethod is
                        // what lets a TextView pass taps to a ClickableSpan.
                        if (child.getStatus() == Constants.STATUS_READ) {
                            spanText.setSpan(clickableSpan, start_place, end_place, 0);
                            holder.messageText.setMovementMethod(LinkMovementMethod.getInstance());
                        }

                        spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#0009b8")), start_place, end_place, 0);
                    }
                    holder.messageText.setText(spanText);

                    // For an unread route message a tap on the bubble rebuilds all rows, so this
                    // one is redrawn from the message's current status.
                    if (child.getStatus() != Constants.STATUS_READ) {
                        holder.messageContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MessageAdapter.this.notifyDataSetChanged();
                            }
                        });
                    }
                } catch (JSONException e) {
                    // If parsing throws, the spanned text is never set and the fallback below
                    // shows messageString as it stands: the raw JSON when the failure came before
                    // the list was started, otherwise a partly built list.
                    e.printStackTrace();
                }
            }
            holder.outImages.setVisibility(View.VISIBLE);
            holder.inImages.setVisibility(View.GONE);
            holder.messageContainer.setBackgroundResource(R.drawable.selector_out_container);
        } else {
            holder.inImages.setVisibility(View.VISIBLE);
            holder.outImages.setVisibility(View.GONE);
            holder.messageContainer.setBackgroundResource(R.drawable.selector_in_container);

            // An unread incoming message is marked read on tap and the read icon is shown at once,
            // but only when online and after setViewModel has been called; offline a short toast
            // appears, and with no view model the tap does nothing.
            holder.messageContainer.setOnClickListener(v -> {
                if (child.getStatus() != Constants.STATUS_READ) {
                    if (ConnectionDetector.isConnectingToInternet(context)) {
                        if (viewModel != null) {
                            viewModel.readMessage(context, child);
                            holder.statusImage.setVisibility(View.VISIBLE);
                            holder.statusImage.setImageResource(R.drawable.icon_read);
                        }
                    } else {
                        Toast.makeText(context, R.string.interneterror, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            if (child.getType() == 2) {
                messageString = child.getRefuel().getDisplayText(context);
            }
        }

        // Only route messages set text earlier, so every other row, and a route row whose JSON
        // failed, receives the plain message string here.
        if (holder.messageText.getText().length() == 0) {
            holder.messageText.setText(messageString);
        }

        // Status values outside these four leave the spinner and icon as the layout defines them.
        switch (child.getStatus()) {
            case Constants.STATUS_CREATED:
                holder.statusSpinner.setVisibility(View.VISIBLE);
                holder.statusImage.setVisibility(View.GONE);
                break;

            case Constants.STATUS_DELIVERED:
                holder.statusSpinner.setVisibility(View.GONE);
                holder.statusImage.setVisibility(View.VISIBLE);
                holder.statusImage.setImageResource(R.drawable.icon_delivered);
                break;

            case Constants.STATUS_READ:
                holder.statusSpinner.setVisibility(View.GONE);
                holder.statusImage.setVisibility(View.VISIBLE);
                holder.statusImage.setImageResource(R.drawable.icon_read);
                break;

            case Constants.STATUS_FAILED:
                holder.statusSpinner.setVisibility(View.GONE);
                holder.statusImage.setVisibility(View.VISIBLE);
                holder.statusImage.setImageResource(R.drawable.icon_failed);
                break;
        }
        return itemView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // This count must not exceed the messages from the group's offset to the end of children,
        // since getChildView indexes children directly.
        return groups.get(groupPosition).getChildCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.message_list_header, null);
            GroupViewHolder gholder = new GroupViewHolder();
            gholder.dateText = (TextView) convertView.findViewById(R.id.date);
            convertView.setTag(gholder);
        }

        GroupViewHolder gholder = (GroupViewHolder) convertView.getTag();
        // The header shows the day in "dd.MM.yyyy EEE" form followed by the day's message count in
        // parentheses.
        gholder.dateText.setText(DateUtils.dateToString(groups.get(groupPosition).getDay(), "dd.MM.yyyy EEE")
                + " (" + String.valueOf(groups.get(groupPosition).getChildCount()) + ")");

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return false;
    }

    protected class ChildViewHolder {
        protected TextView messageText;
        protected TextView messageTime;
        protected LinearLayout inImages;
        protected LinearLayout outImages;
        protected RelativeLayout messageContainer;

        protected ProgressBar statusSpinner;
        protected ImageView statusImage;
        protected LinearLayout statusContainer;
    }

    protected class GroupViewHolder {
        protected TextView dateText;
    }

    /**
     * Until this is called, taps on unread incoming messages do nothing.
     */
    public void setViewModel(ChatViewModel viewModel) {
        this.viewModel = viewModel;
    }
}
