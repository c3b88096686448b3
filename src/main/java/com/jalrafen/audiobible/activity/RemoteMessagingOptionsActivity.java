/*
 * Shows the messaging manager's topics as a list of switches and turns each switch change into an
 * asynchronous subscribe or unsubscribe call. onCreate registers a local broadcast receiver for
 * the topics updated, subscribed and unsubscribed events, and each such event reruns load. load
 * rebuilds the adapter from the manager's current topic list, so after an async call reports back,
 * the switches are redrawn from the manager's data. onDestroy unregisters the receiver. The
 * adapter and view holder are static and reach the manager only through the static helpers
 * isSubscribed and setSubscribed.
 */
package com.jalrafen.audiobible.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.messaging.MessageTopics;
import com.jalrafen.audiobible.messaging.MessagingManager;
import com.jalrafen.audiobible.messaging.MessagingManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the remote notification topics with a switch each; turning a switch on subscribes to the
 * topic, turning it off unsubscribes. The list follows the messaging manager's topic broadcasts.
 */
public class RemoteMessagingOptionsActivity extends BaseActivity
{
    private RecyclerView _recyclerView;
    private TextView _emptyTextView;
    /**
     * Set only once onCreate gets past the isFinishing check, so onDestroy can tell whether a
     * receiver was ever registered.
     */
    private LocalBroadcastReceiver _receiver;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!isFinishing())
        {
            setContentView(R.layout.activity_remote_messaging_options);
            setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.remote_messaging_options_activity_title);

            _recyclerView = findViewById(R.id.remote_messaging_options_recycler_view);
            _recyclerView.setLayoutManager(new LinearLayoutManager(this));
            _emptyTextView = findViewById(R.id.remote_messaging_options_empty_text_view);

            _receiver = new LocalBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(MessagingManagerHelper.MessagingManagerEventSync.MESSAGE_TOPICS_UPDATED);
            filter.addAction(MessagingManagerHelper.MessagingManagerEventSync.MESSAGE_TOPICS_SUBSCRIBED);
            filter.addAction(MessagingManagerHelper.MessagingManagerEventSync.MESSAGE_TOPICS_UNSUBSCRIBED);
            // Local broadcasts stay within this process; every matching event rebuilds the whole
            // list through the receiver below.
            LocalBroadcastManager.getInstance(this).registerReceiver(_receiver, filter);

            load();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (_receiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
    }

    private void load()
    {
        // The messaging manager is only registered when its provider started.
        MessagingManager manager = Managers.get(MessagingManager.class);
        // Without a manager the list is simply empty, which shows the empty text below.
        List<MessageTopics.Topic> topics = (manager != null ? manager.getMessageTopics() : new ArrayList<>());

        // A new adapter on every load rather than a change notification, so every row is rebound
        // from the fresh topic objects.
        _recyclerView.setAdapter(new TopicsAdapter(this, topics));
        _emptyTextView.setVisibility(topics.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * A topic counts as subscribed while it holds a subscription ARN; unsubscribing clears it to
     * "".
     */
    private static boolean isSubscribed(MessageTopics.Topic topic)
    {
        // TextUtils.isEmpty treats null and "" alike, so a topic that never had a subscription and
        // one cleared by unsubscribing both read as unsubscribed.
        return !TextUtils.isEmpty(topic.getSubscriptionARN());
    }

    /**
     * Only starts the request; the switch already shows the new state, and the list is redrawn
     * from the manager when its subscribed or unsubscribed broadcast arrives and triggers load.
     */
    private static void setSubscribed(MessageTopics.Topic topic, boolean subscribe)
    {
        MessagingManager manager = Managers.get(MessagingManager.class);
        if (manager == null)
            return;

        if (subscribe)
        {
            // A topic without an ARN yet is created by name first.
            if (TextUtils.isEmpty(topic.getTopicARN()))
                manager.subscribeToTopicByNameAsync(topic.getTopicName());
            else
                manager.subscribeToTopicAsync(topic.getTopicARN());
        }
        else
        {
            // Unsubscribing goes by the topic ARN, as subscribing does once the topic has one.
            manager.unsubscribeFromTopicAsync(topic.getTopicARN());
        }
    }

    /**
     * Inner rather than static so it can call load on this activity; all three filtered actions
     * lead to the same full reload.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            load();
        }
    }

    /**
     * Keeps the list it is given as-is; load replaces the whole adapter instead of changing this
     * list.
     */
    private static class TopicsAdapter extends RecyclerView.Adapter<TopicViewHolder>
    {
        private final List<MessageTopics.Topic> _topics;
        private final LayoutInflater _inflater;

        TopicsAdapter(Context context, List<MessageTopics.Topic> topics)
        {
            _topics = topics;
            _inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public TopicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            return new TopicViewHolder(_inflater.inflate(R.layout.remote_messaging_option_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull TopicViewHolder holder, int position)
        {
            final MessageTopics.Topic topic = _topics.get(position);

            String name = topic.getTopicDisplayName();
            // Falls back to the topic name when the display name is null or empty.
            holder.titleTextView.setText(TextUtils.isEmpty(name) ? topic.getTopicName() : name);
            holder.descriptionTextView.setText(topic.getTopicDescription());
            // The description view is hidden when there is no description, so the row shows the
            // title alone.
            holder.descriptionTextView.setVisibility(TextUtils.isEmpty(topic.getTopicDescription()) ? View.GONE : View.VISIBLE);

            // The listener is cleared first so setting the bound state does not subscribe.
            holder.subscribedSwitch.setOnCheckedChangeListener(null);
            holder.subscribedSwitch.setChecked(isSubscribed(topic));
            // The lambda captures this bind's topic, so a recycled holder always acts on the topic
            // it was last bound to.
            holder.subscribedSwitch.setOnCheckedChangeListener((view, checked) -> setSubscribed(topic, checked));
            // Tapping anywhere on the row toggles the switch, which fires the listener above just
            // as a direct switch tap does.
            holder.itemView.setOnClickListener(v -> holder.subscribedSwitch.toggle());
        }

        @Override
        public int getItemCount()
        {
            return _topics.size();
        }
    }

    /**
     * Finds the three row views once per inflated row, so binding does not search the layout
     * again.
     */
    private static class TopicViewHolder extends RecyclerView.ViewHolder
    {
        final TextView titleTextView;
        final TextView descriptionTextView;
        final SwitchCompat subscribedSwitch;

        TopicViewHolder(View itemView)
        {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.remote_messaging_option_title_text_view);
            descriptionTextView = itemView.findViewById(R.id.remote_messaging_option_description_text_view);
            subscribedSwitch = itemView.findViewById(R.id.remote_messaging_option_switch);
        }
    }
}
