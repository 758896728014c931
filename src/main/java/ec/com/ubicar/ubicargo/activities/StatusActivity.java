package ec.com.ubicar.ubicargo.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ec.com.ubicar.ubicargo.R;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Lists the status messages of the tracking service, newest last.
 */
public class StatusActivity extends AppCompatActivity
{
    private static final int LIMIT = 30;
    /**
     * Shared by all instances and filled through addMessage. Every adapter registered in adapters
     * is refreshed on each change.
     */
    private static final LinkedList<String> messages = new LinkedList<>();
    private static final Set<ArrayAdapter<String>> adapters = new HashSet<>();
    private ArrayAdapter<String> adapter;

    private static void notifyAdapters()
    {
        for (ArrayAdapter<String> adapter : adapters) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds a message; past LIMIT messages the oldest is dropped. Call it on the main thread.
     */
    public static void addMessage(String message)
    {
        messages.add(message);
        while (messages.size() > LIMIT) {
            messages.removeFirst();
        }
        notifyAdapters();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ListView listView = new ListView(this);
        setContentView(listView);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, messages);
        listView.setAdapter(adapter);
        adapters.add(adapter);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_action_bar);
        }
    }

    @Override
    protected void onDestroy()
    {
        adapters.remove(adapter);
        super.onDestroy();
    }
}
