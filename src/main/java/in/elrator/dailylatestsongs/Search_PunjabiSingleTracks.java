/*
 * Searches the "punjabisingletracks" node of Firebase Realtime Database by song-name prefix, lists
 * the matches in a RecyclerView, and lets the user download a track from its row. onCreate sets up
 * the toolbar, list and database references. The keyboard's Done key and the search button both
 * read the field, call searchTracks and then performSearch to hide the keyboard. searchTracks
 * swaps in a new FirebaseRecyclerAdapter for each query, and each row's download icon looks up
 * that record's "download" URL to pass to DownloadManager. If building the download fails, the app
 * asks for storage permission, and onRequestPermissionsResult only reports the outcome in a toast.
 */
package in.elrator.dailylatestsongs;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

public class Search_PunjabiSingleTracks extends AppCompatActivity{

    /**
     * Source of the search query; the adapter's rows come from its children.
     */
    DatabaseReference databaseList;
    DownloadManager downloadManager;
    /**
     * Points at the same node; each download click reads the whole node through it to find the
     * tapped row's URL.
     */
    DatabaseReference databaseDownload;
    private ImageButton mSearchBtn;
    private EditText mSearchField;
    RecyclerView rvImageList;
    /**
     * Stays null until the first search and is replaced on each later one, so every use checks for
     * null.
     */
    FirebaseRecyclerAdapter<PunjabiSingleTracks_List,UploadImageHolder> firebaseRecyclerAdapter;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage permission
     * reply.
     */
    private int STORAGE_PERMISSION_CODE=1;


    /**
     * Passed by class to the adapter, which creates one per visible row through the View
     * constructor.
     */
    public static class UploadImageHolder extends RecyclerView.ViewHolder
    {

        View view;
        TextView txttwo;
        TextView txtthree;
        ImageView ivDownload2,ivDownload3;
        public UploadImageHolder(View itemView)
        {
            super(itemView);
            view=itemView;

            // Cached so populateViewHolder can attach a fresh click listener to the download icon
            // on every bind.
            ivDownload3=view.findViewById(R.id.download3);


        }
        /**
         * Looks up the four row views on each bind and fills them; Picasso loads the image URL
         * into the ImageView asynchronously.
         */
        public void setDetails(Context ctx,String song,String singer,String image,String released)
        {
            TextView songid=view.findViewById(R.id.songid);
            TextView singerid=view.findViewById(R.id.singerid);
            TextView releasedid=view.findViewById(R.id.releasedid);
            ImageView imageid=view.findViewById(R.id.imageid);

            songid.setText(song);
            singerid.setText(singer);
            releasedid.setText(released);

            Picasso.with(ctx).load(image).into(imageid);
        }

    }
    @Override
    protected void onCreate( Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_punjabisingletracks);
        Toolbar toolbar=findViewById(R.id.searchpunjabisingletrack_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        mSearchField=findViewById(R.id.search_fields_punjabisingletracks);
        mSearchBtn=findViewById(R.id.search_btn_search_fields_punjabisingletracks);
        // Capitalising the first letter matters because the prefix query is case-sensitive: "tere"
        // does not match "Tere Naal".
        mSearchField.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        rvImageList=findViewById(R.id.rvImagelist_punjabisingletracks);
        rvImageList.setHasFixedSize(true);
        rvImageList.setLayoutManager(new LinearLayoutManager(this));
        LinearLayoutManager llm=new LinearLayoutManager(this);
        // Together with stack-from-end, the last query result is drawn at the top, so song-ordered
        // results appear in descending order (e.g. "Zara" above "Aaja"); this manager replaces the
        // plain one set just above.
        llm.setReverseLayout(true);
        llm.setStackFromEnd(true);
        rvImageList.setLayoutManager(llm);


        databaseList= FirebaseDatabase.getInstance().getReference().child("punjabisingletracks");
        // Keeps a local copy of the node synced, so queries and the download lookup can be
        // answered from cache.
        databaseList.keepSynced(true);
        databaseDownload= FirebaseDatabase.getInstance().getReference().child("punjabisingletracks");
        databaseDownload.keepSynced(true);

        mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the Done action is consumed; returning false leaves other editor actions to
                // the default handling.
                boolean handle=false;
                if (actionId==EditorInfo.IME_ACTION_DONE)
                {
                    String searchText=mSearchField.getText().toString();
                    searchTracks(searchText);
                    performSearch();
                    handle=true;
                }
                return handle;
            }
        });
        mSearchBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String searchText=mSearchField.getText().toString();
                searchTracks(searchText);
                performSearch();
            }
        });
    }
    protected void searchTracks(String searchText)
    {
        super.onStart();

        // Prefix match on "song": "\uf8ff" is a high code point that bounds the range
        Query firebaseSearchQuery=databaseList.orderByChild("song").startAt(searchText).endAt(searchText+"\uf8ff");
        // Runs on every search and replaces the list's adapter with one bound to the new query.
        if(firebaseRecyclerAdapter!=null)
        {
            // Detaches the previous adapter's listeners from the old query before a new adapter
            // replaces it.
            firebaseRecyclerAdapter.cleanup();
        }
        firebaseRecyclerAdapter=new FirebaseRecyclerAdapter<PunjabiSingleTracks_List, UploadImageHolder>(PunjabiSingleTracks_List.class,R.layout.punjabisonglist,UploadImageHolder.class,firebaseSearchQuery)
        {
            @Override
            protected void populateViewHolder(UploadImageHolder viewHolder, PunjabiSingleTracks_List model, int position) {

                // Captured as final so the click listener, which runs later, still looks up this
                // row's record by its key.
                final String songKey=getRef(position).getKey();

                viewHolder.setDetails(getApplicationContext(),model.getSong(),model.getSinger(),model.getImage(),model.getReleased());
                viewHolder.ivDownload3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // Fetches the node once per click rather than listening, then selects the
                        // child by key.
                        databaseDownload.addListenerForSingleValueEvent(new ValueEventListener()
                        {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot)
                            {
                                // Reads the download URL stored under this row's key in the
                                // freshly fetched snapshot.
                                String songUrl=dataSnapshot.child(songKey).child("download").getValue(String.class);
                                downloadManager=(DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
                                Uri uri=Uri.parse(songUrl);
                                // From Lollipop on, the file goes through DownloadManager; older
                                // versions hand the URL to another app.
                                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                                {
                                    try
                                    {
                                        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                                        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                                        // With no connected active network, a dialog is shown and
                                        // nothing is enqueued.
                                        if(networkInfo!=null && networkInfo.isConnected())
                                        {
                                            DownloadManager.Request request=new DownloadManager.Request(uri);
                                            // The file name is the text after the last slash, e.g.
                                            // ".../songs/track.mp3" gives "track.mp3".
                                            String file_name=songUrl.substring(songUrl.lastIndexOf('/')+1);
                                            // Saving to the public Downloads folder may need
                                            // storage permission; any exception in this try block
                                            // leads to the permission request, and nothing retries
                                            // the download, so the user taps the icon again.
                                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,file_name);
                                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                            Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_SHORT).show();
                                            downloadManager.enqueue(request);
                                        }
                                        else{
                                            AlertDialog.Builder alert = new AlertDialog.Builder(Search_PunjabiSingleTracks.this);
                                            alert.setMessage("You need a network connection to download the song. Please turn on mobile network or Wi-Fi in Settings.")
                                                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    }).setCancelable(false);
                                            alert.create().show();
                                        }
                                    }
                                    catch(Exception e)
                                    {
                                        requestStoragePermission();
                                    }
                                }
                                else
                                {
                                    // Below Lollipop there is no network check or permission
                                    // request; whichever app handles ACTION_VIEW opens the URL.
                                    Intent intent=new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(songUrl));
                                    startActivity(intent);
                                }
                            }
                            // Read errors are ignored, so a failed lookup makes the click do
                            // nothing.
                            @Override
                            public void onCancelled(DatabaseError databaseError)
                            {
                            }
                        });
                    }
                });
          }
        };

        rvImageList.setAdapter(firebaseRecyclerAdapter);
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The adapter is null if no search ran; otherwise its database listeners are released
        // here.
        if(firebaseRecyclerAdapter!=null)
        {
            firebaseRecyclerAdapter.cleanup();
        }
    }
    private void performSearch()
    {
        // Hides the keyboard using the button's window token, which is the same window as the
        // search field.
        mSearchBtn.clearFocus();
        InputMethodManager inputManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mSearchBtn.getWindowToken(),0);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handle=false;
        switch (item.getItemId())
        {
            // The up arrow enabled in onCreate closes this screen.
            case android.R.id.home:
                finish();
                handle=true;
                break;
            default:
                handle= super.onOptionsItemSelected(item);
        }
        return handle;

    }
    private void requestStoragePermission()
    {
        // True after an earlier denial: a dialog explains the need first, and its "ok" button
        // makes the same request as the else branch.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            new AlertDialog.Builder(this)
                    .setTitle("Permission needed")
                    .setMessage("This permission is needed to download the song")
                    .setPositiveButton("ok", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            ActivityCompat.requestPermissions(Search_PunjabiSingleTracks.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},STORAGE_PERMISSION_CODE);
                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();

        } else
        {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (requestCode==STORAGE_PERMISSION_CODE)
        {
            // An empty result array, as when the request is interrupted, counts as denied.
            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(this,"Permission GRANTED",Toast.LENGTH_SHORT).show();
            }else
            {
                Toast.makeText(this,"Permission DENIED",Toast.LENGTH_SHORT).show();
            }
        }
    }
}
