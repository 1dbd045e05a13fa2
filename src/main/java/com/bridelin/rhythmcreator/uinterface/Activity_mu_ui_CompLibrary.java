/*
 * Shows a filterable library of musical elements, such as rhythms and rhythm instruments, where
 * the user can pick, download, preview, delete or export them. onCreate reads the request from the
 * launching Intent, lays out and restores the filter checkboxes, and builds the list. After that,
 * each checkbox change or search keystroke calls reloadItems, which stops playback and refills the
 * shared items list through a LibraryLoader. Downloads, exports and previews run in the background
 * and report back by row index into items. Picking a downloaded entry returns its id through
 * setResult and closes the screen.
 */
package com.bridelin.rhythmcreator.uinterface;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ads.AdMobAds;
import ads.AdTracker;
import ads.HmsAds;

import adevents.AdCloseListener;

import app.audio.AudioExporter;
import app.audio.AudioPlayer;
import app.audio.PlaybackListener;

import callback.DownloadCallback;
import callback.UpdateCallback;

import listeners.ConfirmCallback;
import app.export.ExportListener;
import listeners.ItemActionListener;
import listeners.LoadCallback;
import listeners.RequestCallback;

import app.catalog.ApiUrls;
import app.catalog.CatalogLoader;

import adapters.LibraryAdapter;
import loaders.LibraryLoader;

import app.popup.MessageDialog;
import app.popup.RhythmRequestDialog;
import app.popup.ShareDialog;

import app.rhythm.Instrument;
import app.rhythm.InstrumentBase;
import app.rhythm.MelodyBase;
import app.rhythm.Rhythm;

import app.rhythm.util.AppSettings;

import storage.StorageUtils;

import com.bridelin.rhythmcreator.R;
import com.bridelin.rhythmcreator.uinterface.common.components.CustomToast;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import rhythm.download.RhythmDownloadTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class Activity_mu_ui_CompLibrary extends AppCompatActivity implements PlaybackListener, ExportListener {
    public static final String TAG = "Activity_mu_ui_CompLibrary";
    /**
     * Set by the matching checkbox listeners in setupListeners, alongside the persisted value in
     * filter. buildFilterValues builds the query from filter, not from these fields.
     */
    boolean ownOnly;
    boolean outOnly;
    boolean melodyOnly;
    boolean rhythmOnly;
    boolean chordOnly;
    boolean stringOnly;
    boolean percussionOnly;
    boolean windOnly;
    boolean downloadedOnly;
    boolean notDownloadedOnly;
    /**
     * Grid coordinates and position passed in by the caller. They are echoed back unchanged in the
     * result when a downloaded rhythm (slot count 3) is picked.
     */
    int rowId;
    int columnId;
    int position;
    /**
     * Row of items currently played by audioPlayer, or -1 for none. onItemPreview sets it when
     * playContent succeeds, and onFinish resets it and unlocks the row.
     */
    int playingIndex;
    TextView originLabel;
    ImageView frameImage;
    ImageView personImage;
    /**
     * Value of the "show" extra, such as "rhythm" or "rhythminstrument". It selects the layout in
     * applyFilterLayout and the boxes restored in restoreFilterChecks, and is sent as "show" in
     * every load. Both methods call equals on it, so the extra must be present.
     */
    String showType;
    String instrumentName;
    /**
     * Identifiers that reloadItems drops from each loaded list. A missing "instidnames" extra
     * becomes an empty array.
     */
    String[] hiddenInstrumentIds;
    TextView elementLabel;
    TextView musicalElementLabel;
    TextView instrumentTypeLabel;
    TextView emptyMessage;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    /**
     * The list the adapter displays and every callback indexes into. reloadItems refills it with
     * clear and addAll rather than replacing it, so the adapter keeps working on the same list
     * object.
     */
    List<InstrumentBase> items;
    AdTracker adTracker;
    /**
     * Read for the pro flag, the ad service and the interval and date of the periodic catalog
     * check. A second AppSettings instance, filter, carries the checkbox states; onCreate creates
     * the two separately.
     */
    AppSettings settings;
    ImageButton backButton;
    ImageButton searchButton;
    ImageView waitAnimation;
    ImageView inactiveOverlay;
    /**
     * Streams remote sample files for rows that are not downloaded. It works independently of
     * audioPlayer, which renders whole melodies.
     */
    MediaPlayer previewPlayer;
    /**
     * The same object as spinnerDrawable, cast in onCreate. The cast throws ClassCastException if
     * the wait image is not an AnimatedVectorDrawable.
     */
    AnimatedVectorDrawable spinnerAnimation;
    Drawable spinnerDrawable;
    CheckBox ownCheck;
    CheckBox outCheck;
    CheckBox melodyCheck;
    CheckBox rhythmCheck;
    CheckBox chordCheck;
    CheckBox stringCheck;
    CheckBox percussionCheck;
    CheckBox windCheck;
    CheckBox downloadedCheck;
    CheckBox notDownloadedCheck;
    /**
     * Holds the persisted checkbox states: buildFilterValues sends them to the loader, and
     * restoreFilterChecks puts them back on screen. Each checkbox listener writes into it before
     * reloading. Its proVersion flag gates pro-only downloads and MIDI export.
     */
    AppSettings filter;
    LibraryAdapter adapter;
    /**
     * True while the search field replaces the search button. While it is true, the back button
     * leaves search mode instead of closing the screen.
     */
    boolean searchMode = false;
    EditText searchEdit;
    TextView waitMessage;
    private boolean loading = false;
    /**
     * Current search query, sent as "search" in each load. It starts empty and is updated on every
     * text change.
     */
    String searchText;
    /**
     * Built once in onCreate from filter.serverTester (test or production environment) and the
     * device language. It supplies the instrument list, rhythm list and rhythm file URLs.
     */
    private ApiUrls updateConfig;
    /**
     * Plays whole melodies for previews and supplies the controller the exporter renders WAV and
     * MP3 from. This activity is registered as its listener, so its onFinish arrives here.
     */
    private AudioPlayer audioPlayer;
    private AudioExporter exporter;

    /**
     * Order matters here. Views are bound before applyFilterLayout touches them. setupListeners
     * runs before restoreFilterChecks, so any restored state that differs from the view's current
     * one fires its listener, which persists it and starts a load. Those loads and the final
     * reloadItems can be in flight together, and whichever reports last fills the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in effect when the layout is inflated.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);

        // Full screen is requested both as window flags and, through hideSystemUi, as immersive
        // system UI flags.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.hideSystemUi();

        setContentView(R.layout.activity_mu_ui_comp_library);
        this.settings = new AppSettings(this);
        this.initAds();

        this.searchText = "";
        Intent selectedIntent = getIntent();
        Bundle parameters = selectedIntent.getExtras();

        // getExtras returns null when the Intent carries no extras, so the launching Intent must
        // carry at least one extra for this call to succeed.
        this.hiddenInstrumentIds = parameters.getStringArray("instidnames");
        if (this.hiddenInstrumentIds == null) this.hiddenInstrumentIds = new String[0];

        showType = selectedIntent.getStringExtra("show");
        rowId = selectedIntent.getIntExtra("rowid", 0);
        columnId = selectedIntent.getIntExtra("columnid", 0);
        position = selectedIntent.getIntExtra("position", 0);
        instrumentName = selectedIntent.getStringExtra("instrument");

        filter = new AppSettings(this);
        exporter = new AudioExporter(this);
        this.bindViews();

        // Runs before setupListeners, so its setChecked calls neither persist into filter nor
        // trigger a reload; they only change what the views show.
        this.applyFilterLayout();

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Draws a divider between rows using the app's divider shape.
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mDividerItemDecoration.setDrawable(this.getDrawable(R.drawable.shape_mc_ui_divider));
        recyclerView.addItemDecoration(mDividerItemDecoration);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Language code of the default locale, for example "en", passed to ApiUrls together with
        // the chosen environment.
        String defaultLocale = Locale.getDefault().getLanguage();

        this.updateConfig = new ApiUrls(filter.serverTester
                ? ApiUrls.ENV_TEST
                : ApiUrls.ENV_PROD, defaultLocale);
        // Sample previews play on the music stream.
        this.previewPlayer = new MediaPlayer();
        this.previewPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        this.spinnerDrawable = this.waitAnimation.getDrawable();
        this.spinnerAnimation = (AnimatedVectorDrawable) this.spinnerDrawable;
        // Starts with the spinner hidden, the window touchable and the wait message cleared.
        this.setLoading(false, "");
        this.playingIndex = -1;
        this.audioPlayer = new AudioPlayer(this);
        audioPlayer.addListener(this);

        this.setupListeners();
        this.restoreFilterChecks();
        this.setupItemList();
        this.reloadItems();
    }

    /**
     * Looks up every view the screen uses. It must run after setContentView, because findViewById
     * returns null before the layout is set.
     */
    private void bindViews() {
        this.instrumentTypeLabel = findViewById(R.id.tvInstrumentType);
        this.emptyMessage = findViewById(R.id.tvEmptyListMessage);
        this.originLabel = findViewById(R.id.tvOrigin);
        this.frameImage = findViewById(R.id.imFrame);
        this.personImage = findViewById(R.id.imPerson);
        this.musicalElementLabel = findViewById(R.id.tvMusicalElem);
        this.backButton = findViewById(R.id.btnBackx);
        this.waitAnimation = findViewById(R.id.waitanim);
        this.inactiveOverlay = findViewById(R.id.inactive);
        this.searchButton = findViewById(R.id.btnSearch);
        this.recyclerView = findViewById(R.id.compositionList);
        this.ownCheck = findViewById(R.id.chkOwn);
        this.outCheck = findViewById(R.id.chkOut);
        this.melodyCheck = findViewById(R.id.chkMelody);
        this.rhythmCheck = findViewById(R.id.chkRhythm);
        this.chordCheck = findViewById(R.id.chkChord);
        this.stringCheck = findViewById(R.id.chkString);
        this.percussionCheck = findViewById(R.id.chkPercussion);
        this.windCheck = findViewById(R.id.chkWind);
        this.searchEdit = findViewById(R.id.edtSearch);
        this.elementLabel = findViewById(R.id.element);
        this.waitMessage = findViewById(R.id.waitmessage);
        this.downloadedCheck = findViewById(R.id.tvdownloaded);
        this.notDownloadedCheck = findViewById(R.id.tvnotdownloaded);
    }

    /**
     * Sets up ads only for non-pro users. The service "hms" selects HmsAds, "gms" selects
     * AdMobAds, and any other value leaves adTracker null. Pro users never get an adTracker, which
     * is why every use outside this method checks it for null.
     */
    private void initAds() {
        if (!this.settings.proVersion) {
            adTracker = null;
            if (this.settings.mobileService.equals("hms")) {
                adTracker = new HmsAds();
                adTracker.init(this);
                adTracker.setMessage(getString(R.string.InsterstitialDownloadHms));
            } else if (this.settings.mobileService.equals("gms")) {
                adTracker = new AdMobAds();
                adTracker.init(this);
                adTracker.setMessage(getString(R.string.InsterstitialDownloadAdmob));
            }
            if (adTracker != null) {
                adTracker.load();
                // The ad is shown right after loading. Closing it or a failure calls show again
                // from the listener below.
                adTracker.show(this);
                adTracker.setCloseListener(new AdCloseListener() {
                    @Override
                    public void onAdClosed() {
                        adTracker.show(Activity_mu_ui_CompLibrary.this);
                    }

                    @Override
                    public void onAdStatus(int adStatus) {

                    }

                    @Override
                    public void onAdFailed() {
                        adTracker.show(Activity_mu_ui_CompLibrary.this);
                    }
                });
            }
        }
    }

    /**
     * Immersive sticky mode hides the status and navigation bars and keeps the layout full screen.
     * onWindowFocusChanged reapplies it whenever the window regains focus.
     */
    private void hideSystemUi() {
        this.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
    }

    /**
     * Puts each saved filter state back on the checkboxes that apply to the current show type;
     * "voice" and unknown types restore nothing. The listeners are already attached, so each box
     * whose state actually changes also writes back into filter and reloads.
     */
    private void restoreFilterChecks() {
        if (showType.equals("composition")) {
            ownCheck.setChecked(filter.ownCheckBox);
            outCheck.setChecked(filter.importedCheckBox);
        } else if (showType.equals("melody")) {
            ownCheck.setChecked(filter.ownCheckBox);
            outCheck.setChecked(filter.importedCheckBox);
            stringCheck.setChecked(filter.stringCheckBox);
            percussionCheck.setChecked(filter.percussionCheckBox);
            windCheck.setChecked(filter.windCheckBox);
        } else if (showType.equals("rhythm") || showType.equals("rhythminstrument")) {
            ownCheck.setChecked(filter.ownCheckBox);
            outCheck.setChecked(filter.importedCheckBox);
            downloadedCheck.setChecked(filter.downloadedCheckBox);
            notDownloadedCheck.setChecked(filter.notDownloadedCheckBox);
        } else if (showType.equals("chord")) {
            ownCheck.setChecked(filter.ownCheckBox);
            outCheck.setChecked(filter.importedCheckBox);
            chordCheck.setChecked(filter.chordCheckBox);
            stringCheck.setChecked(filter.stringCheckBox);
            percussionCheck.setChecked(filter.percussionCheckBox);
            windCheck.setChecked(filter.windCheckBox);
        } else if (showType.equals("voice")) {
        } else if (showType.equals("instrument")) {
            stringCheck.setChecked(filter.stringCheckBox);
            percussionCheck.setChecked(filter.percussionCheckBox);
            windCheck.setChecked(filter.windCheckBox);
            downloadedCheck.setChecked(filter.downloadedCheckBox);
            notDownloadedCheck.setChecked(filter.notDownloadedCheckBox);
        }
    }

    /**
     * Wires the back and search buttons, the search text and the ten filter checkboxes. Each
     * filter change updates its field, persists into filter and reloads.
     */
    private void setupListeners() {
        // Back first closes search mode. Clearing the text fires onTextChanged, which resets
        // searchText to "" and reloads the unfiltered list. Only outside search mode does back
        // finish the activity.
        this.backButton.setOnClickListener(v -> {
            if (searchMode) {
                searchButton.setVisibility(View.VISIBLE);
                searchEdit.setVisibility(View.GONE);
                searchEdit.setText("");
                searchMode = false;
            } else finish();
        });

        this.searchButton.setOnClickListener(v -> {
            searchButton.setVisibility(View.GONE);
            searchEdit.setVisibility(View.VISIBLE);
            // Places the cursor at the start of the field.
            searchEdit.setSelection(0);
            searchMode = true;
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each change starts a new load, so typing a five-letter word launches five loads.
                searchText = charSequence.toString();
                reloadItems();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // After each change, the event is tracked with the full current text.
                if (adTracker != null) {
                    adTracker.trackEvent(
                            "Library_Search_Text",
                            showType,
                            editable.toString()
                    );
                }
            }
        };

        this.searchEdit.addTextChangedListener(textWatcher);

        // The value is persisted into filter before reloadItems, because buildFilterValues reads
        // filter and not the checkbox.
        this.ownCheck.setOnCheckedChangeListener((b, checked) -> {
            ownOnly = checked;
            filter.setOwnCheckBox(checked);
            reloadItems();
        });

        this.outCheck.setOnCheckedChangeListener((b, checked) -> {
            outOnly = checked;
            filter.setImportedCheckBox(checked);
            reloadItems();
        });

        this.melodyCheck.setOnCheckedChangeListener((b, checked) -> {
            melodyOnly = checked;
            filter.setMelodyCheckBox(checked);
            reloadItems();
        });

        this.rhythmCheck.setOnCheckedChangeListener((b, checked) -> {
            rhythmOnly = checked;
            filter.setRhythmCheckBox(checked);
            reloadItems();
        });

        this.chordCheck.setOnCheckedChangeListener((b, checked) -> {
            chordOnly = checked;
            filter.setChordCheckBox(checked);
            reloadItems();
        });

        this.stringCheck.setOnCheckedChangeListener((b, checked) -> {
            stringOnly = checked;
            filter.setStringCheckBox(checked);
            reloadItems();
        });

        this.percussionCheck.setOnCheckedChangeListener((b, checked) -> {
            percussionOnly = checked;
            filter.setPercussionCheckBox(checked);
            reloadItems();
        });

        this.windCheck.setOnCheckedChangeListener((b, checked) -> {
            windOnly = checked;
            filter.setWindCheckBox(checked);
            reloadItems();
        });

        this.downloadedCheck.setOnCheckedChangeListener((b, checked) -> {
            downloadedOnly = checked;
            filter.setDownloadedCheckBox(checked);
            reloadItems();
        });

        this.notDownloadedCheck.setOnCheckedChangeListener((b, checked) -> {
            notDownloadedOnly = checked;
            filter.setNotDownloadedCheckBox(checked);
            reloadItems();
        });
    }

    /**
     * Creates the items list and the adapter over it. Each ItemActionListener method receives a
     * row index into items and branches on the entry's slot count: 3 for Rhythm rows and 8 for
     * Instrument rows, as the casts below show.
     */
    private void setupItemList() {
        this.items = new ArrayList<>();
        this.adapter = new LibraryAdapter(this, items, new ItemActionListener() {
            @Override
            public void onItemSelected(int itemIndex) {
                InstrumentBase item = items.get(itemIndex);

                // Selecting an entry whose slot count is neither 3 nor 8 does nothing.
                if (item.getSlotCount() == 3) {
                    // A downloaded rhythm is handed straight back, and the screen then closes. The
                    // result is RESULT_OK with the rhythm's id, its slot count as "selectedType"
                    // and the caller's rowid, columnid and position.
                    if (item.isDownloaded()) {
                        Intent iMain = new Intent();

                        Bundle extras = new Bundle();
                        extras.putLong("selectedId", item.getId());
                        extras.putInt("selectedType", item.getSlotCount());
                        extras.putInt("rowid", rowId);
                        extras.putInt("columnid", columnId);
                        extras.putInt("position", position);

                        iMain.putExtras(extras);
                        setResult(RESULT_OK, iMain);
                        if (adTracker != null) {
                            adTracker.trackElementEvent(
                                    "Library_Insert_Element",
                                    AdTracker.CATEGORY,
                                    "Rhythm",
                                    item.getIdentifier(),
                                    "Downloaded"
                            );
                        }
                        finish();
                    } else {
                        // Pro-only entries are refused to non-pro users before anything is flagged
                        // or downloaded.
                        if ((item.isVersionPro()) && (!filter.proVersion)) {
                            CustomToast.showToast(Activity_mu_ui_CompLibrary.this, getString(R.string.onlyvip), Toast.LENGTH_LONG, false);
                            if (adTracker != null) {
                                adTracker.trackElementEvent(
                                        "Library_Insert_Element",
                                        AdTracker.CATEGORY,
                                        "Rhythm",
                                        item.getName(),
                                        "Pro"
                                );
                            }
                            return;
                        }
                        // The custom flag marks the row as busy until the download ends.
                        // onComplete and onError clear it, and so does the branch below when
                        // nothing is missing.
                        items.get(itemIndex).setCustom(true);
                        // Download callbacks address rows by index. Search stays disabled until
                        // the download ends, so a search reload cannot reorder the list under
                        // a running download.
                        searchEdit.setEnabled(false);
                        Rhythm rhythmChoice = (Rhythm) item;
                        // An empty result skips the network: the rhythm is only marked downloaded
                        // locally and the row freed. Otherwise the returned string is passed to
                        // the download task as its list of missing files.
                        String miss = rhythmChoice.getMissingInstruments(Activity_mu_ui_CompLibrary.this);
                        if (!miss.equals("")) {
                            String url = updateConfig.rhythmFileUrl();
                            downloadItem(itemIndex, rhythmChoice.getIdentifier(), url, miss, item.getSlotCount());
                        } else {
                            rhythmChoice.setDownloaded(Activity_mu_ui_CompLibrary.this, true);
                            items.get(itemIndex).setCustom(false);
                            adapter.refresh();
                            searchEdit.setEnabled(true);
                        }
                        // Non-pro users get an ad prepared in both branches above.
                        if (!settings.proVersion) {
                            if (adTracker != null) adTracker.prepareAd(Activity_mu_ui_CompLibrary.this);
                        }
                        if (adTracker != null) {
                            adTracker.trackElementEvent(
                                    "Library_Insert_Element",
                                    AdTracker.CATEGORY,
                                    "Rhythm",
                                    item.getName(),
                                    "Not_downloaded"
                            );
                        }
                    }
                } else if (item.getSlotCount() == 8) {
                    // An instrument that is not downloaded is fetched, with its identifier used
                    // both as the item id and as the missing-files list. Once downloaded,
                    // selecting it returns its id instead.
                    if (!item.isDownloaded()) {
                        if ((item.isVersionPro()) && (!filter.proVersion)) {
                            CustomToast.showToast(Activity_mu_ui_CompLibrary.this, getString(R.string.onlyvip), Toast.LENGTH_LONG, false);
                            if (adTracker != null) {
                                adTracker.trackElementEvent(
                                        "Library_Insert_Element",
                                        AdTracker.CATEGORY,
                                        "Rhythm_Instrument",
                                        item.getName(),
                                        "Pro"
                                );
                            }
                            return;
                        }
                        items.get(itemIndex).setCustom(true);
                        searchEdit.setEnabled(false);
                        Instrument rhythmInstrument = (Instrument) item;
                        String inst = rhythmInstrument.getIdentifier();
                        String url = updateConfig.rhythmFileUrl();
                        downloadItem(itemIndex, inst, url, inst, item.getSlotCount());
                        if (!settings.proVersion) {
                            if (adTracker != null) adTracker.prepareAd(Activity_mu_ui_CompLibrary.this);
                        }
                        if (adTracker != null) {
                            adTracker.trackItemEvent(
                                    "Library_Insert_Element",
                                    AdTracker.CATEGORY,
                                    "Rhtyhm_Instrument",
                                    item.getName()
                            );
                        }
                    } else {
                        // Instrument results carry "delete" set to "N" and none of the caller's
                        // grid coordinates.
                        Intent iMain = new Intent();
                        Bundle extras = new Bundle();
                        extras.putLong("selectedId", item.getId());
                        extras.putInt("selectedType", item.getSlotCount());
                        extras.putString("delete", "N");

                        iMain.putExtras(extras);
                        setResult(RESULT_OK, iMain);
                        if (adTracker != null) {
                            adTracker.trackElementEvent(
                                    "Library_Insert_Element",
                                    AdTracker.CATEGORY,
                                    "RhythmInstrument",
                                    item.getIdentifier(),
                                    "Downloaded"
                            );
                        }
                        finish();
                    }
                }
            }

            @Override
            public void onMidiExport(int itemIndex) {
                // MIDI export is pro-only; non-pro users only see the pro message. Exceptions from
                // the export are printed and otherwise dropped.
                if (filter.proVersion) {
                    try {
                        exportItem(ShareDialog.FORMAT_MIDI, itemIndex);
                    } catch (Exception em) {
                        em.printStackTrace();
                    }
                } else {
                    CustomToast.showToast(Activity_mu_ui_CompLibrary.this, getString(R.string.onlyvip), Toast.LENGTH_LONG, false);
                }
            }

            @Override
            public void onWavExport(int itemIndex) {
                try {
                    // WAV and MP3 export are open to everyone; non-pro users get an ad prepared
                    // first.
                    if (!settings.proVersion) {
                        if (adTracker != null) adTracker.prepareAd(Activity_mu_ui_CompLibrary.this);
                    }
                    exportItem(ShareDialog.FORMAT_WAV, itemIndex);
                } catch (Exception em) {
                    em.printStackTrace();
                }
            }

            @Override
            public void onMp3Export(int itemIndex) {
                Rhythm item = (Rhythm) items.get(itemIndex);

                try {
                    if (!settings.proVersion) {
                        if (adTracker != null) adTracker.prepareAd(Activity_mu_ui_CompLibrary.this);
                    }
                    exportItem(ShareDialog.FORMAT_MP3, itemIndex);

                } catch (Exception em) {
                    em.printStackTrace();
                }
            }

            // Any running melody playback is stopped first. Rows whose identifier is "request"
            // open a request dialog instead of a preview, and the overlay stays dimmed until the
            // user submits or cancels.
            @Override
            public void onItemPreview(int itemIndex) {
                InstrumentBase instrument = items.get(itemIndex);
                stopPlayback();

                if (instrument.getSlotCount() == 3) {
                    Rhythm customRhythm = (Rhythm) instrument;
                    if (instrument.getIdentifier().equals("request")) {
                        inactiveOverlay.setBackgroundColor(ContextCompat.getColor(Activity_mu_ui_CompLibrary.this, R.color.popupbackcolor));
                        RhythmRequestDialog popUp = new RhythmRequestDialog(Activity_mu_ui_CompLibrary.this, instrument.getSlotCount(),
                                new RequestCallback() {
                                    @Override
                                    public void onRequest(String submitted, String link) {
                                        if (adTracker != null) adTracker.trackElementEvent(
                                                "Library_request",
                                                AdTracker.CATEGORY,
                                                "Rhythm",
                                                submitted,
                                                link
                                        );
                                        CustomToast.showToast(Activity_mu_ui_CompLibrary.this, getString(R.string.requestResponse, getString(R.string.rhythmMin)), Toast.LENGTH_LONG, false);
                                        inactiveOverlay.setBackgroundColor(ContextCompat.getColor(Activity_mu_ui_CompLibrary.this, R.color.transparente));
                                    }

                                    @Override
                                    public void onCancel() {
                                        inactiveOverlay.setBackgroundColor(ContextCompat.getColor(Activity_mu_ui_CompLibrary.this, R.color.transparente));
                                    }


                                }
                        );
                        popUp.show();
                    } else {
                        // A rhythm that is not downloaded previews its remote sample, provided
                        // URLUtil accepts the URL. A downloaded rhythm, or one with an empty
                        // sample URL, is played in full through playContent.
                        if (!customRhythm.isDownloaded() && customRhythm.getSampleUrl().length() > 0) {
                            if (URLUtil.isValidUrl((customRhythm.getSampleUrl())))
                                playPreview(itemIndex, customRhythm.getSampleUrl());
                        } else {
                            // Tapping the row already in playingIndex does not restart it, so
                            // together with the stopPlayback call above, that tap just stops
                            // playback.
                            if (playingIndex != itemIndex) {
                                // Only a successful start records the row and locks it; onFinish
                                // undoes both.
                                if (playContent(customRhythm)) {
                                    playingIndex = itemIndex;
                                    instrument.setLocked(true);
                                }
                            }
                            adapter.refresh();
                        }
                    }
                } else {
                    if (instrument.getIdentifier().equals("request")) {
                        inactiveOverlay.setBackgroundColor(ContextCompat.getColor(Activity_mu_ui_CompLibrary.this, R.color.popupbackcolor));
                        RhythmRequestDialog popUp = new RhythmRequestDialog(Activity_mu_ui_CompLibrary.this, 6,
                                new RequestCallback() {
                                    @Override
                                    public void onRequest(String submitted, String link) {
                                        if (adTracker != null) adTracker.trackElementEvent(
                                                "Library_request",
                                                AdTracker.CATEGORY,
                                                "Rhythm_Instrument",
                                                submitted,
                                                link
                                        );
                                        CustomToast.showToast(Activity_mu_ui_CompLibrary.this, getString(R.string.requestResponse, getString(R.string.instrumentMin)), Toast.LENGTH_LONG, false);
                                        inactiveOverlay.setBackgroundColor(ContextCompat.getColor(Activity_mu_ui_CompLibrary.this, R.color.transparente));
                                    }

                                    @Override
                                    public void onCancel() {
                                        inactiveOverlay.setBackgroundColor(ContextCompat.getColor(Activity_mu_ui_CompLibrary.this, R.color.transparente));
                                    }


                                }
                        );
                        popUp.show();
                    } else {
                        // Instruments are previewed only through their remote sample, and only
                        // when URLUtil accepts the URL.
                        Instrument customRhythmInstrument = (Instrument) instrument;
                        if (URLUtil.isValidUrl(customRhythmInstrument.getUrlSample()))
                            playPreview(itemIndex, customRhythmInstrument.getUrlSample());
                    }
                }
            }

            @Override
            public void onItemDelete(int itemIndex) {
                // Asks for confirmation; option 1 is the cancel button and option 2 is delete.
                MessageDialog popup = new MessageDialog(Activity_mu_ui_CompLibrary.this, new ConfirmCallback() {
                    @SuppressLint("NotifyDataSetChanged")
                    @Override
                    public void onOption2() {
                        // Only rhythm rows (slot count 3) are deleted in this branch.
                        if (items.get(itemIndex).getSlotCount() == 3) {
                            // Whether the deletion succeeded is judged by delete's result. On success
                            // the list is reloaded; otherwise an error toast is shown.
                            if (items.get(itemIndex).delete(Activity_mu_ui_CompLibrary.this)) {
                                if (adTracker != null) {
                                    adTracker.trackEvent(
                                            "Library_delete_Element",
                                            AdTracker.CATEGORY,
                                            "Rhythm"
                                    );
                                }
                                CustomToast.showToast(Activity_mu_ui_CompLibrary.this, getString(R.string.deletedsucessfully), Toast.LENGTH_LONG, false);
                                reloadItems();
                            } else {
                                CustomToast.showToast(Activity_mu_ui_CompLibrary.this, getString(R.string.deletionError), Toast.LENGTH_LONG, true);
                            }
                            inactiveOverlay.setBackgroundColor(ContextCompat.getColor(Activity_mu_ui_CompLibrary.this, R.color.transparente));
                        } else if (items.get(itemIndex).getSlotCount() == 8) {
                        }
                    }

                    @Override
                    public void onCancel() {
                        inactiveOverlay.setBackgroundColor(ContextCompat.getColor(Activity_mu_ui_CompLibrary.this, R.color.transparente));
                    }

                    @Override
                    public void onOption1() {
                        // Option 1 is the cancel button, so it shares onCancel's overlay reset.
                        onCancel();
                    }
                },
                        getString(R.string.deleteElement) + "\n" + items.get(itemIndex).getName(), getString(R.string.cancel), getString(R.string.delete), 1);
                // The overlay is dimmed before the dialog opens; delete (option 2, for slot count
                // 3) and both cancel choices restore it.
                inactiveOverlay.setBackgroundColor(ContextCompat.getColor(Activity_mu_ui_CompLibrary.this, R.color.popupbackcolor));
                popup.show();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Toggles the sample preview. If a sample is already playing, the tap only stops it by
     * resetting the player and unlocking rows, and the new URL is not started. Otherwise the
     * player is reset to idle, its listeners are set and the URL is prepared asynchronously.
     * onPrepared then locks the row and starts playback, and completion unlocks it again.
     */
    private void playPreview(int itemIndex, String fileUrl) {
        try {
            if (this.previewPlayer.isPlaying()) {
                previewPlayer.reset();
                if ((0 < itemIndex) && (itemIndex <= items.size())) {
                    items.get(itemIndex).setLocked(false);
                } else {
                    for (int index = 0; index < items.size(); index++) {
                        items.get(index).setLocked(false);
                    }
                }
                adapter.refresh();
            } else {
                // MediaPlayer only accepts setDataSource in the idle state, so it is reset first.
                previewPlayer.reset();
                previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // If the index is out of the current range, for example after a reload
                        // shortened the list, every row is unlocked instead.
                        if ((0 <= itemIndex) && (itemIndex < items.size()))
                            items.get(itemIndex).setLocked(false);
                        else {
                            for (int index = 0; index < items.size(); index++) {
                                items.get(index).setLocked(false);
                            }
                        }
                        adapter.refresh();
                    }
                });
                // Returning true from onError keeps MediaPlayer from also calling the completion
                // listener.
                previewPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Se ejecuta cuando ocurre un error de reproducción
                        previewPlayer.reset();
                        return true; // Devuelve true si se ha manejado el error
                    }
                });
                previewPlayer.setDataSource(fileUrl);
                previewPlayer.prepareAsync();
                // onPrepared uses the itemIndex captured by this call, so it locks whatever entry
                // sits at that index when preparation ends.
                previewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        items.get(itemIndex).setLocked(true);
                        adapter.refresh();
                        mediaPlayer.start();
                        mediaPlayer.setLooping(false);
                    }
                });
            }
        } catch (Exception e) {
            // Exceptions thrown while setting up the player are recorded in Crashlytics. The
            // player is then reset so the next tap starts from idle.
            FirebaseCrashlytics.getInstance().setCustomKey("Activity_mu_ui_CompLibrary", "Error 2");
            FirebaseCrashlytics.getInstance().recordException(e);
            previewPlayer.reset();
        }
    }

    /**
     * Starts a RhythmDownloadTask that fetches missingFiles for identifier from baseUrl. position
     * is the row index the task reports back in its callbacks, and type is the slot count: 3 for a
     * rhythm, anything else for an instrument. Callbacks check the index against the current list
     * size before touching a row.
     */
    private void downloadItem(int position, String identifier, String baseUrl, String missingFiles, int type) {
        RhythmDownloadTask downloadTask = new RhythmDownloadTask(this, missingFiles, identifier, position, baseUrl, new DownloadCallback() {

            @Override
            public void onProgress(int percentage, int position) {
                // The percentage is stored through setPosition, the same field that export
                // progress uses.
                if ((position >= 0) && (position < items.size())) items.get(position).setPosition(percentage);
                adapter.refresh();
            }

            @Override
            public void onComplete(int position, int type) {
                String ename;
                if ((position >= 0) && (position < items.size())) {
                    // Type 3 rows are Rhythm and are marked with setDownloaded; other types are
                    // Instrument and use updateDownloaded.
                    if (type == 3) {
                        Rhythm downloadedItem = (Rhythm) items.get(position);
                        downloadedItem.setDownloaded(Activity_mu_ui_CompLibrary.this, true);
                        ename = downloadedItem.getName();
                    } else {
                        Instrument downloadedItem = (Instrument) items.get(position);
                        downloadedItem.updateDownloaded(true, Activity_mu_ui_CompLibrary.this);
                        ename = downloadedItem.getName();
                    }
                    items.get(position).setCustom(false);
                    adapter.refresh();
                    // Re-enabling search here ends the period during which rows must keep their
                    // indexes.
                    searchEdit.setEnabled(true);
                    CustomToast.showToast(Activity_mu_ui_CompLibrary.this, ename + " " + getString(R.string.downloadcomplete), Toast.LENGTH_LONG, false);
                }
            }

            // On failure the row is freed and search re-enabled, but nothing is marked downloaded,
            // so selecting the entry again retries.
            @Override
            public void onError(int position, int type) {
                CustomToast.showToast(Activity_mu_ui_CompLibrary.this, getString(R.string.faileddownload), Toast.LENGTH_LONG, true);
                if ((position >= 0) && (position < items.size())) {
                    items.get(position).setCustom(false);
                }
                searchEdit.setEnabled(true);
            }

            @Override
            public void onFinished(int status) {

            }
        }, type);
        // THREAD_POOL_EXECUTOR lets downloads run alongside other AsyncTasks such as
        // LibraryLoader, instead of queuing on the default serial executor.
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Adjusts the filter area only for "rhythm" and "rhythminstrument"; other show types keep the
     * layout as inflated.
     */
    private void applyFilterLayout() {
        if (showType.equals("rhythm")) {
            this.elementLabel.setText(R.string.rhythms);
            this.musicalElementLabel.setVisibility(View.GONE);
            this.instrumentTypeLabel.setVisibility(View.GONE);
            this.melodyCheck.setChecked(false);
            this.rhythmCheck.setChecked(true);
            this.chordCheck.setChecked(false);
            this.stringCheck.setChecked(false);
            this.percussionCheck.setChecked(false);
            this.windCheck.setChecked(false);
            this.melodyCheck.setVisibility(View.VISIBLE);
            this.rhythmCheck.setVisibility(View.VISIBLE);
            this.chordCheck.setVisibility(View.VISIBLE);
            this.stringCheck.setVisibility(View.GONE);
            this.percussionCheck.setVisibility(View.GONE);
            this.windCheck.setVisibility(View.GONE);
            this.melodyCheck.setEnabled(false);
            this.rhythmCheck.setEnabled(false);
            this.chordCheck.setEnabled(false);
            this.stringCheck.setEnabled(false);
            this.percussionCheck.setEnabled(false);
            this.windCheck.setEnabled(false);
            // For rhythms, the type boxes end up hidden and disabled; only the downloaded pair is
            // made visible and enabled here.
            this.melodyCheck.setVisibility(View.GONE);
            this.rhythmCheck.setVisibility(View.GONE);
            this.chordCheck.setVisibility(View.GONE);
            this.downloadedCheck.setVisibility(View.VISIBLE);
            this.notDownloadedCheck.setVisibility(View.VISIBLE);
            this.downloadedCheck.setEnabled(true);
            this.notDownloadedCheck.setEnabled(true);
        } else if (showType.equals("rhythminstrument")) {
            this.elementLabel.setText(R.string.instruments);
            this.originLabel.setVisibility(View.GONE);
            this.musicalElementLabel.setVisibility(View.GONE);
            this.instrumentTypeLabel.setVisibility(View.GONE);
            this.ownCheck.setVisibility(View.GONE);
            this.outCheck.setVisibility(View.GONE);
            this.melodyCheck.setChecked(false);
            this.rhythmCheck.setChecked(false);
            this.chordCheck.setChecked(false);
            this.stringCheck.setChecked(true);
            this.percussionCheck.setChecked(true);
            this.windCheck.setChecked(true);
            this.melodyCheck.setVisibility(View.GONE);
            this.rhythmCheck.setVisibility(View.GONE);
            this.chordCheck.setVisibility(View.GONE);
            this.stringCheck.setVisibility(View.GONE);
            this.percussionCheck.setVisibility(View.GONE);
            this.windCheck.setVisibility(View.GONE);
            this.melodyCheck.setEnabled(false);
            this.rhythmCheck.setEnabled(false);
            this.chordCheck.setEnabled(false);
            this.stringCheck.setEnabled(true);
            this.percussionCheck.setEnabled(true);
            this.windCheck.setEnabled(true);
            this.downloadedCheck.setVisibility(View.VISIBLE);
            this.notDownloadedCheck.setVisibility(View.VISIBLE);
            this.downloadedCheck.setEnabled(true);
            this.notDownloadedCheck.setEnabled(true);
        }
    }

    /**
     * Builds a snapshot of the query for LibraryLoader: the show type and search text, plus the
     * persisted states in filter and its time signature fields. Values are read at call time, so a
     * reload started before a checkbox change keeps the old filters.
     */
    private ContentValues buildFilterValues() {
        ContentValues values = new ContentValues();
        values.put("show", this.showType);
        values.put("search", this.searchText);
        values.put("own", this.filter.ownCheckBox);
        values.put("out", this.filter.importedCheckBox);
        values.put("mel", this.filter.melodyCheckBox);
        values.put("rhy", this.filter.rhythmCheckBox);
        values.put("cho", this.filter.chordCheckBox);
        values.put("str", this.filter.stringCheckBox);
        values.put("per", this.filter.percussionCheckBox);
        values.put("win", this.filter.windCheckBox);
        values.put("dwn", this.filter.downloadedCheckBox);
        values.put("ndwn", this.filter.notDownloadedCheckBox);
        values.put("beatn", this.filter.beatNumerator);
        values.put("beatd", this.filter.beatDenominator);
        return values;
    }

    /**
     * The empty message and its two images appear only when the list has no rows.
     */
    private void updateEmptyState() {
        if (this.items.size() == 0) {
            this.emptyMessage.setVisibility(View.VISIBLE);
            this.frameImage.setVisibility(View.VISIBLE);
            this.personImage.setVisibility(View.VISIBLE);
        } else {
            this.emptyMessage.setVisibility(View.GONE);
            this.frameImage.setVisibility(View.GONE);
            this.personImage.setVisibility(View.GONE);
        }
    }

    /**
     * Exports one melody row to a file. It loads the melody, prepares audioPlayer with the whole
     * melody without looping and flags the row as busy. Then, if storage is writable, it starts a
     * thread that hands the job to the exporter. Out-of-range indexes are ignored, and
     * onExportFinished resets the busy flag and progress.
     */
    private void exportItem(int fileType, int itemIndex) {
        if ((itemIndex >= 0) && (itemIndex < items.size())) {
            // The row must be a MelodyBase. Any other type throws ClassCastException here, outside
            // the try, and the calling listener's catch prints it.
            MelodyBase melody = ((MelodyBase) items.get(itemIndex));
            try {
                // Loads the melody's content, with no callback, before the player is prepared from
                // it.
                melody.load(this, null);
                this.audioPlayer.reset(true);
                // The player is prepared with the whole melody, and the loop region set below ends
                // at getTotalSize, as in playContent.
                this.audioPlayer.prepareBlock(melody, melody.getTotalSize());
                this.audioPlayer.setLooping(false);
                this.audioPlayer.configureLoop(
                        melody.getBpm(),
                        melody.getTicksPerBeat(),
                        melody.getBeatUnit(),
                        melody.getBeatsPerBar(),
                        0,
                        melody.getTotalSize(),
                        melody.getTotalSize());
                items.get(itemIndex).setCustom(true);
                if (isStorageReady()) {
                    try {
                        // An empty name is replaced with "exportedAudioFile" on the melody object
                        // itself, before the name is passed to the exporter.
                        if (melody.getName().equals("")) {
                            melody.setName("exportedAudioFile");
                        }
                        // Rendering runs on a separate thread, and progress and completion come
                        // back through onProgress and onExportFinished. MIDI is encoded
                        // straight from the melody rather than from the player.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (fileType == ShareDialog.FORMAT_MP3) {
                                    exporter.exportMp3(audioPlayer.getController(), Activity_mu_ui_CompLibrary.this, melody.getName(), melody.getAuthor(), itemIndex);
                                } else if (fileType == ShareDialog.FORMAT_WAV) {
                                    exporter.exportWav(audioPlayer.getController(), Activity_mu_ui_CompLibrary.this, melody.getName(), melody.getAuthor(), itemIndex);
                                } else if (fileType == ShareDialog.FORMAT_MIDI) {
                                    exporter.exportMidi(melody, Activity_mu_ui_CompLibrary.this, melody.getName(), melody.getAuthor(), itemIndex);
                                }
                            }
                        });
                        thread.start();
                    } catch (Exception e) {
                        // Distinct Crashlytics keys separate failures while starting the thread
                        // from failures while loading or preparing the melody.
                        FirebaseCrashlytics.getInstance().setCustomKey("LibraryExportation CompLibrary", "Error 1");
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Log.e("ShareDialog", "Error exporting wav. " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().setCustomKey("Library Eportation CompLibrary", "Error 2");
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * The ad and playback are shut down before super.onDestroy. The preview player is released
     * last and cannot be used afterwards.
     */
    @Override
    protected void onDestroy() {
        if (this.adTracker != null) this.adTracker.onDestroy(this);
        this.stopPlayback();
        super.onDestroy();
        this.previewPlayer.release();
    }

    /**
     * Leaving the screen stops melody playback and any sample preview.
     */
    @Override
    protected void onPause() {
        if (this.adTracker != null) this.adTracker.onPause(this);
        super.onPause();
        this.stopPlayback();
        if (this.previewPlayer.isPlaying()) this.previewPlayer.reset();
    }

    @Override
    protected void onResume() {
        if (this.adTracker != null) this.adTracker.onResume(this);
        super.onResume();
        // Each return to the screen resets the preview player, discarding any sample that was
        // still preparing.
        if (this.previewPlayer != null) this.previewPlayer.reset();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * On regaining focus, immersive mode is restored. If the check interval has passed since the
     * last recorded check, the catalog update runs.
     */
    @Override
    public void onWindowFocusChanged(boolean focusState) {
        super.onWindowFocusChanged(focusState);
        if (focusState) {
            this.hideSystemUi();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);

            String lastCheckedInstrument = this.settings.lastDateCheckedInstruments;

            try {
                int days = this.settings.daysToCheckNewInstr;
                // Only intervals of 0, 1, 7 and 30 days are accepted; any other stored value is
                // replaced with 30.
                if ((days != 0) && (days != 1) && (days != 7) && (days != 30)) {
                    this.settings.setDaysToCheckNewInstr(30);
                }
                Calendar c = Calendar.getInstance();
                // lastDateCheckedInstruments must be in yyyyMMdd form. An unparseable value throws
                // ParseException, which is caught below and skips the check.
                c.setTime(Objects.requireNonNull(sdf.parse(lastCheckedInstrument)));
                c.add(Calendar.DATE, this.settings.daysToCheckNewInstr);
                // Formatting and reparsing leaves midnight of the target day. For example, a last
                // check on day D with a 7-day interval gives midnight of D+7, and the check runs
                // on the first focus gain strictly after it. With interval 0 the limit is midnight
                // of day D itself, which has already passed, so every focus gain checks.
                Date distanceDate = sdf.parse(sdf.format(c.getTime()));
                Date actualDate = new Date();
                if (actualDate.compareTo(distanceDate) > 0) {
                    this.checkUpdatesIfDue(sdf.format(actualDate));
                }
            } catch (ParseException e) {
                // A failed parse only prints the stack trace; the stored date stays as it was.
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks the screen with the spinner, disables search and fetches the instrument list. Results
     * 0 and 1 both continue with the rhythm list, while 2 reports a failure and unblocks. The date
     * is recorded only after the rhythm list succeeds, so a failure here means the next focus gain
     * checks again.
     */
    private void checkUpdatesIfDue(String todaySring) {
        setLoading(true, this.getString(R.string.check_updates));
        this.searchEdit.setEnabled(false);
        CatalogLoader loader = new CatalogLoader();
        loader.setUrl(this.updateConfig.instrumentListUrl());
        loader.fetchInstruments(this, new UpdateCallback() {
            @Override
            public void onResult(int result) {
                if (result == 0) {
                    downloadUpdates(todaySring);
                } else if (result == 1) {
                    downloadUpdates(todaySring);
                } else if (result == 2) {
                    CustomToast.showToast(Activity_mu_ui_CompLibrary.this, getString(R.string.faileddownloadlist), Toast.LENGTH_LONG, true);
                    setLoading(false, "");
                    searchEdit.setEnabled(true);
                }
            }
        });
    }

    /**
     * Fetches the rhythm list; only onFinished is used. Statuses 0 and 1 record today's date in
     * yyyyMMdd, the format onWindowFocusChanged parses, then reload the list and hide the spinner.
     * Status 2 hides the spinner and shows an error without recording the date. Search is
     * re-enabled after every status.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void downloadUpdates(String todaySring) {
        setLoading(true, this.getString(R.string.check_updates));
        this.searchEdit.setEnabled(false);
        CatalogLoader catalogLoader = new CatalogLoader();
        catalogLoader.setUrl(this.updateConfig.rhythmListUrl());
        catalogLoader.fetchRhythms(this, new DownloadCallback() {
            @Override
            public void onComplete(int resultCode, int itemType) {

            }

            @Override
            public void onError(int errorCode, int position) {

            }

            @Override
            public void onProgress(int percent, int position) {

            }

            @Override
            public void onFinished(int status) {
                if (status == 0) {
                    Date today = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
                    settings.setLastDateCheckedInstruments(sdf.format(today));
                    reloadItems();
                    setLoading(false, "");
                } else if (status == 1) {
                    Date today = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
                    settings.setLastDateCheckedInstruments(sdf.format(today));
                    reloadItems();
                    setLoading(false, "");
                } else if (status == 2) {
                    setLoading(false, "");
                    CustomToast.showToast(Activity_mu_ui_CompLibrary.this, getString(R.string.faileddownloadlist), Toast.LENGTH_LONG, true);
                }
                searchEdit.setEnabled(true);
            }
        });
    }

    /**
     * audioPlayer calls this when a melody ends. The row update is posted to the UI thread because
     * it touches the adapter. The item is captured now, while playingIndex is cleared only when
     * the runnable runs.
     */
    @Override
    public void onFinish(long frames) {
        if ((playingIndex >= 0) && (playingIndex < items.size())) {
            InstrumentBase item = items.get(playingIndex);
            if (item != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        item.setLocked(false);
                        playingIndex = -1;
                        adapter.refresh();
                    }
                });
            }
        }
    }

    /**
     * This screen does not use the remaining playback callbacks.
     */
    @Override
    public void onPlaybackPause(long frames) {
    }

    @Override
    public void onAbort(long position) {
    }

    @Override
    public void onPlaybackStart() {

    }

    @Override
    public void onPosition(long position, int time, float pos) {
    }

    @Override
    public void onLoop(long frames, int loopCount) {
    }

    /**
     * Shows or hides the blocking wait state. Showing sets FLAG_NOT_TOUCHABLE on the window, dims
     * the overlay, starts the spinner and makes the overlay consume touches; hiding reverses each
     * of these. The message is shown only when non-empty, and it is hidden and cleared only when
     * hiding with an empty message.
     */
    public void setLoading(boolean isLoading, String message) {
        this.loading = isLoading;
        if (isLoading) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            );

            if (!message.equals("")) {
                waitMessage.setVisibility(View.VISIBLE);
                waitMessage.setText(message);
            }
            inactiveOverlay.setBackgroundColor(ContextCompat.getColor(this, R.color.popupbackcolor));
            waitAnimation.setVisibility(View.VISIBLE);
            if (this.spinnerDrawable instanceof AnimatedVectorDrawable) {
                if (!this.spinnerAnimation.isRunning()) {
                    // An end callback restarts the animation each time it finishes, keeping the
                    // spinner turning while loading is shown.
                    this.spinnerAnimation.registerAnimationCallback(new Animatable2.AnimationCallback() {
                        @Override
                        public void onAnimationEnd(Drawable drawable) {
                            // Reinicia automáticamente la animación cuando termina
                            spinnerAnimation.start();
                        }
                    });
                    this.spinnerAnimation.start();
                }
            }
            this.inactiveOverlay.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true; // consume todos los toques
                }
            });
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            if (message.equals("")) {
                waitMessage.setVisibility(View.GONE);
                waitMessage.setText("");
            }
            inactiveOverlay.setBackgroundColor(ContextCompat.getColor(this, R.color.transparente));
            waitAnimation.setVisibility(View.GONE);
            if (this.spinnerAnimation.isRunning()) this.spinnerAnimation.stop();
            this.inactiveOverlay.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false; // deja pasar los toques
                }
            });
        }
    }

    /**
     * Exporter callback, posted to the UI thread. id is used as a row index into items, matching
     * the itemIndex given to the exporter. The row is set to 100 and freed; a successful file is
     * then offered through shareFile, and a failure is shown as a toast.
     */
    @Override
    public void onExportFinished(boolean cancelled, boolean success, Uri fileUri, String filePath, String mimeType, int id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                items.get(id).setPosition(100);
                items.get(id).setCustom(false);
                adapter.refresh();
                if (success) shareFile(fileUri, mimeType);
                else
                    CustomToast.showToast(Activity_mu_ui_CompLibrary.this, getString(R.string.exportError), Toast.LENGTH_LONG, true);
            }
        });
    }

    /**
     * Only StorageUtils.STATE_WRITABLE returns true. STATE_NOT_WRITABLE also shows a toast, and
     * any other state returns false without a message.
     */
    public boolean isStorageReady() {
        int state = StorageUtils.getState(this);
        if (state == StorageUtils.STATE_NOT_WRITABLE) {
            CustomToast.showToast(this, getString(R.string.external_storage_no_writable), Toast.LENGTH_LONG, true);
            return false;
        } else if (state == StorageUtils.STATE_WRITABLE) return true;
        return false;
    }

    /**
     * Receives export progress from the exporter and stores it in the row by index on the UI
     * thread.
     */
    @Override
    public void onProgress(int percent, int id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                items.get(id).setPosition(percent);
                adapter.refresh();
            }
        });
    }

    /**
     * Sends the exported file through an ACTION_SEND chooser, with the file URI as EXTRA_STREAM
     * and its MIME type as the intent type.
     */
    public void shareFile(Uri uri, String mimeType) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND).setType(mimeType);
        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.selectionmessage)));
    }

    /**
     * Stops melody playback, then loads entries for the current filter snapshot on the thread
     * pool. onLoadStarted blocks the screen. onLoaded unblocks it, drops hidden identifiers,
     * refills items in place, then refreshes the adapter and the empty state.
     */
    public void reloadItems() {
        this.stopPlayback();
        LibraryLoader loader = new LibraryLoader(this, buildFilterValues(), new LoadCallback() {

            @Override
            public void onLoadStarted() {
                setLoading(true, "");
            }

            @Override
            public void onLoadProgress(int count) {
            }

            @Override
            public void onLoaded(List<InstrumentBase> loaded) {
                setLoading(false, "");
                if (hiddenInstrumentIds.length > 0) {
                    for (String id : hiddenInstrumentIds) {
                        for (int i = 0; i < loaded.size(); i++) {
                            // An entry whose identifier equals a hidden id is removed from the
                            // loaded list before the list reaches items.
                            if (loaded.get(i).getIdentifier().equals(id)) {
                                loaded.remove(i);
                            }
                        }
                    }
                }
                items.clear();
                items.addAll(loaded);
                adapter.refresh();
                updateEmptyState();
            }
        });
        // Runs on the thread pool like the downloads, so a reload does not wait behind a running
        // download task.
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Toggles melody playback and reports whether a new playback started. If audioPlayer is
     * already running, it is stopped and false is returned. Otherwise a melody with content is
     * loaded and played once from 0 to its total size with the screen kept on, and true is
     * returned. A null or empty melody, or any exception, shows a toast and returns false.
     */
    public boolean playContent(MelodyBase melody) {
        try {
            if (this.audioPlayer != null && this.audioPlayer.isRunning()) {
                this.stopPlayback();
            } else {
                if ((melody != null) && (melody.getSize() > 0)) {
                    melody.load(this, null);
                    // stopPlayback clears the keep-screen-on flag set here.
                    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    audioPlayer.reset(true);
                    audioPlayer.prepareBlock(melody, melody.getTotalSize());
                    audioPlayer.setLooping(false);
                    audioPlayer.configureLoop(
                            melody.getBpm(),
                            melody.getTicksPerBeat(),
                            melody.getBeatUnit(),
                            melody.getBeatsPerBar(),
                            0,
                            melody.getTotalSize(),
                            melody.getTotalSize());
                    audioPlayer.start();
                    return true;
                } else {
                    CustomToast.showToast(
                            Activity_mu_ui_CompLibrary.this,
                            getString(R.string.noplayablecontent),
                            Toast.LENGTH_LONG,
                            true);
                    return false;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("Activity_mu_ui_CompLibrary", "Error 3");
            FirebaseCrashlytics.getInstance().recordException(e);
            CustomToast.showToast(
                    Activity_mu_ui_CompLibrary.this,
                    getString(R.string.errorPLayingContent),
                    Toast.LENGTH_LONG,
                    true);
            Log.e(TAG, "Error al intentar reproducir. " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stops audioPlayer and clears the keep-screen-on flag, and does nothing while audioPlayer is
     * still null. It runs before every reload and preview, and when the screen pauses or is
     * destroyed.
     */
    public void stopPlayback() {
        if (this.audioPlayer != null) {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.audioPlayer.stop();
        }
    }
}
