/*
 * Runs the screen that turns one picked image into a new board: the user chooses an image, types a
 * board name, picks a language tag from a spinner and starts the import. onCreate binds every
 * view, attaches the click and text listeners, builds the spinner's language list from the layout
 * repository plus fixed tags and the device tag, then launches a coroutine block and adds a
 * lifecycle observer. The rest of the class supports the import: toErrorMessage maps
 * ImportException codes to user text, setBusy locks the inputs while work runs, showError reports
 * failures, and updateNameCollision warns when the typed name matches an existing board. The view
 * fields are set only in onCreate, so every other method must run after it.
 */
package app.selralia.speakingbuttons.imageimport;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LifecycleOwnerKt;

import app.selralia.speakingbuttons.R;
import app.selralia.speakingbuttons.SpeakingButtonsApp;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import unnamed.ActivityClickListener;
import unnamed.ImportException;
import unnamed.ImportJobBlock;
import unnamed.LayoutModel;
import unnamed.LayoutRepository;
import unnamed.LifecycleObserverAdapter;
import unnamed.ResultCallback;
import unnamed.TextWatcherAdapter;

/**
 * Converts a single image of an AAC board into a playable board.
 */
public final class ImageBoardImportActivity extends AppCompatActivity {

    public ImageView exampleImage;
    public TextView imagePickHint;
    public TextView imageConfirmHint;
    public ImageView imagePreview;
    public TextView imagePreviewPlaceholder;
    public MaterialButton chooseImageButton;
    public TextInputLayout boardNameLayout;
    public TextInputEditText boardNameEdit;
    public TextView nameCollisionText;
    public TextView localeLabel;
    public Spinner localeSpinner;
    public MaterialCheckBox shareSampleCheckBox;
    public MaterialButton importButton;
    public LinearLayout progressPanel;
    public TextView progressStatus;
    public TextView errorText;

    public Uri imageUri;
    public String imagePath;
    public Job importJob;
    /**
     * Kept parallel to the spinner's adapter: position i in the spinner stands for
     * localeTags.get(i), so any change to the list order must be made to both.
     */
    public List<String> localeTags = CollectionsKt.emptyList();
    /**
     * Starts empty, so until it is replaced updateNameCollision never reports a clash.
     */
    public List<LayoutModel> existingBoards = CollectionsKt.emptyList();

    public final ActivityResultLauncher<String> pickImageLauncher;

    public ImageBoardImportActivity() {
        ActivityResultContracts.GetContent contract = new ActivityResultContracts.GetContent();
        // The launcher is created in the constructor because registerForActivityResult must be
        // called before the activity reaches STARTED. The GetContent contract takes a MIME type
        // string and returns the chosen content Uri, or null if the picker is dismissed.
        pickImageLauncher = registerForActivityResult(contract, new ResultCallback(this, (byte) 11));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_board_import);

        View anyView = findViewById(R.id.toolbar);
        // Each lookup fails fast with a NullPointerException naming the missing id. The cast after
        // it throws ClassCastException if the layout uses a different widget type for that id.
        if (anyView == null) {
            throw new NullPointerException("Missing toolbar");
        }
        Toolbar toolbar = (Toolbar) anyView;
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.image_wizard_title));
        }
        toolbar.setNavigationOnClickListener(new ActivityClickListener(this, (byte) 0));

        anyView = findViewById(R.id.imageExample);
        if (anyView == null) {
            throw new NullPointerException("Missing imageExample");
        }
        exampleImage = (ImageView) anyView;
        anyView = findViewById(R.id.imagePickHint);
        if (anyView == null) {
            throw new NullPointerException("Missing imagePickHint");
        }
        imagePickHint = (TextView) anyView;
        anyView = findViewById(R.id.imageConfirmHint);
        if (anyView == null) {
            throw new NullPointerException("Missing imageConfirmHint");
        }
        imageConfirmHint = (TextView) anyView;
        anyView = findViewById(R.id.imagePreview);
        if (anyView == null) {
            throw new NullPointerException("Missing imagePreview");
        }
        imagePreview = (ImageView) anyView;
        anyView = findViewById(R.id.imagePreviewPlaceholder);
        if (anyView == null) {
            throw new NullPointerException("Missing imagePreviewPlaceholder");
        }
        imagePreviewPlaceholder = (TextView) anyView;
        anyView = findViewById(R.id.buttonChooseImage);
        if (anyView == null) {
            throw new NullPointerException("Missing buttonChooseImage");
        }
        chooseImageButton = (MaterialButton) anyView;
        anyView = findViewById(R.id.boardNameLayout);
        if (anyView == null) {
            throw new NullPointerException("Missing boardNameLayout");
        }
        boardNameLayout = (TextInputLayout) anyView;
        anyView = findViewById(R.id.editBoardName);
        if (anyView == null) {
            throw new NullPointerException("Missing editBoardName");
        }
        boardNameEdit = (TextInputEditText) anyView;
        anyView = findViewById(R.id.textNameCollision);
        if (anyView == null) {
            throw new NullPointerException("Missing textNameCollision");
        }
        nameCollisionText = (TextView) anyView;
        anyView = findViewById(R.id.labelLocale);
        if (anyView == null) {
            throw new NullPointerException("Missing labelLocale");
        }
        localeLabel = (TextView) anyView;
        anyView = findViewById(R.id.spinnerLocale);
        if (anyView == null) {
            throw new NullPointerException("Missing spinnerLocale");
        }
        localeSpinner = (Spinner) anyView;
        anyView = findViewById(R.id.checkboxShareSample);
        if (anyView == null) {
            throw new NullPointerException("Missing checkboxShareSample");
        }
        shareSampleCheckBox = (MaterialCheckBox) anyView;
        anyView = findViewById(R.id.buttonImport);
        if (anyView == null) {
            throw new NullPointerException("Missing buttonImport");
        }
        importButton = (MaterialButton) anyView;
        anyView = findViewById(R.id.progressPanel);
        if (anyView == null) {
            throw new NullPointerException("Missing progressPanel");
        }
        progressPanel = (LinearLayout) anyView;
        anyView = findViewById(R.id.textProgressStatus);
        if (anyView == null) {
            throw new NullPointerException("Missing textProgressStatus");
        }
        progressStatus = (TextView) anyView;
        anyView = findViewById(R.id.textError);
        if (anyView == null) {
            throw new NullPointerException("Missing textError");
        }
        errorText = (TextView) anyView;

        MaterialButton materialButton = chooseImageButton;
        if (materialButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("buttonChooseImage");
            throw null;
        }
        materialButton.setOnClickListener(new ActivityClickListener(this, (byte) 1));

        MaterialButton materialButton2 = importButton;
        if (materialButton2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("buttonImport");
            throw null;
        }
        materialButton2.setOnClickListener(new ActivityClickListener(this, (byte) 2));

        // From here on, onCreate runs only if boardNameEdit is set; otherwise it ends with an
        // UninitializedPropertyAccessException.
        TextInputEditText textInputEditText = boardNameEdit;
        if (textInputEditText != null) {
            textInputEditText.addTextChangedListener(new TextWatcherAdapter(this, (byte) 5));
            LayoutRepository layoutRepository = ((SpeakingButtonsApp) getApplication()).getLayoutRepository();
            Iterable availableLocales;
            // Any exception from the repository is swallowed, and the spinner then offers only the
            // fixed tags and the device tag.
            try {
                availableLocales = LayoutRepository.availableLocales(layoutRepository);
            } catch (Exception e) {
                // Fall back to the default locale tags only
                availableLocales = CollectionsKt.emptyList();
            }
            // These nine tags are always offered, whatever the repository returns; their labels
            // come from the JVM's display names.
            List<String> fixedTags = CollectionsKt.listOf("en-US", "en-GB", "ru-RU", "es-ES", "fr-FR", "de-DE", "it-IT", "pt-BR", "uk-UA");
            String languageTag = Locale.getDefault().toLanguageTag();
            // The default locale's tag is trimmed and any underscores become hyphens before
            // validation, so a form such as "en_US" would still reach the pattern as "en-US".
            String deviceTag = StringsKt.replace(StringsKt.trim(languageTag).toString(), '_', '-', false);
            // Accepts a primary subtag of two or three letters followed by any number of
            // hyphen-separated subtags of two to eight letters or digits. "pt-BR" passes, while
            // "x-private" (one-letter primary) or a subtag longer than eight characters fails and
            // is replaced by "en-US".
            Pattern tagPattern = Pattern.compile("^[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})*$");
            if (!tagPattern.matcher(deviceTag).matches()) {
                deviceTag = "en-US";
            }
            LinkedHashMap<String, String> labelsByTag = new LinkedHashMap<>();
            // Each repository entry pairs a Locale with its label. Because an invalid tag falls
            // back to "en-US", such an entry can claim the "en-US" slot with its own label if no
            // earlier entry took it.
            for (Pair<Locale, String> entry : (Iterable<Pair<Locale, String>>) availableLocales) {
                Locale locale = entry.getFirst();
                String label = entry.getSecond();
                String tag = StringsKt.replace(StringsKt.trim(locale.toLanguageTag()).toString(), '_', '-', false);
                if (!tagPattern.matcher(tag).matches()) {
                    tag = "en-US";
                }
                // Capitalises only the first character of the label, using the entry's own locale.
                // For example "français" gives "Français", and a Turkish label starting with 'i'
                // under the Turkish locale gives 'İ' because it differs from the root upper case
                // 'I'.
                if (label.length() > 0) {
                    StringBuilder sb = new StringBuilder();
                    char first = label.charAt(0);
                    String upperCase;
                    if (Character.isLowerCase(first)) {
                        String firstLetter = String.valueOf(first);
                        upperCase = firstLetter.toUpperCase(locale);
                        if (upperCase.length() > 1) {
                            // 'ŉ' (U+0149) upper-cases to "ʼN", which is kept whole.
                            if (first != '\u0149') {
                                // A letter whose upper case is longer than one character keeps its
                                // first upper char and lower-cases the rest; for example 'ß'
                                // becomes "SS" and then "Ss".
                                upperCase = upperCase.substring(0, 1) + upperCase.substring(1).toLowerCase(Locale.ROOT);
                            }
                        } else {
                            if (upperCase.equals(firstLetter.toUpperCase(Locale.ROOT))) {
                                upperCase = String.valueOf(Character.toTitleCase(first));
                            }
                        }
                    } else {
                        upperCase = String.valueOf(first);
                    }
                    sb.append(upperCase);
                    label = sb.append(label.substring(1)).toString();
                }
                // putIfAbsent keeps the first label seen for a tag, and the LinkedHashMap keeps
                // insertion order: repository locales first, then any fixed tags not yet present.
                labelsByTag.putIfAbsent(tag, label);
            }
            for (String tag : fixedTags) {
                // Labels are shown in the device language, so on an English device "de-DE" reads
                // "German (Germany)". These labels are not passed through the capitalisation step
                // above.
                labelsByTag.putIfAbsent(tag, Locale.forLanguageTag(tag).getDisplayName(Locale.getDefault()));
            }
            if (!labelsByTag.containsKey(deviceTag)) {
                // The device tag is appended last if nothing earlier supplied it, so it is always
                // present in the map.
                labelsByTag.put(deviceTag, Locale.forLanguageTag(deviceTag).getDisplayName(Locale.getDefault()));
            }
            List<String> tags = CollectionsKt.toList(labelsByTag.keySet());
            localeTags = tags;
            List<String> names = CollectionsKt.toList(labelsByTag.values());
            Spinner spinner = localeSpinner;
            if (spinner != null) {
                spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
                // The device tag's position in the key list selects the matching spinner row,
                // since tags and names come from the same map in the same order.
                int indexOf = tags.indexOf(deviceTag);
                if (indexOf < 0) {
                    indexOf = 0;
                }
                Spinner spinner2 = localeSpinner;
                if (spinner2 != null) {
                    spinner2.setSelection(indexOf);
                    // The block runs in the activity's lifecycle scope, so it is cancelled when
                    // the lifecycle is destroyed. It is launched only after localeTags and the
                    // spinner are set up.
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ImportJobBlock(this, null, (byte) 12));
                    getLifecycle().addObserver(new LifecycleObserverAdapter(this, (byte) 2));
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("spinnerLocale");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("spinnerLocale");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("editBoardName");
        throw null;
    }

    /**
     * Rules are checked in order and the first match wins. With code "failed-precondition" and
     * detail "Image NOT_AAC_BOARD", the case-insensitive contains check gives the not-a-board
     * text. With code "resource-exhausted" and detail exactly "not_aac_board", the not-a-board
     * text still wins because that check comes first.
     */
    public final String toErrorMessage(ImportException exception) {
        String code = exception.code;
        String detail = exception.detail;
        if (Intrinsics.areEqual(code, "failed-precondition")) {
            if (detail != null && StringsKt.contains(detail, "not_aac_board", true)) {
                return getString(R.string.image_not_aac_board);
            }
        }
        // This check is an exact, case-sensitive match for any code. A detail of "NOT_AAC_BOARD"
        // under a code other than "failed-precondition" falls through to the later checks.
        if (StringsKt.equals(detail, "not_aac_board", false)) {
            return getString(R.string.image_not_aac_board);
        }
        if (Intrinsics.areEqual(code, "resource-exhausted")) {
            return getString(R.string.image_rate_limited);
        }
        if (Intrinsics.areEqual(code, "permission-denied")) {
            return getString(R.string.image_unavailable);
        }
        // Unknown codes show the server's detail text as is, and fall back to the generic failure
        // string only when that detail is null or blank.
        if (detail == null || StringsKt.isBlank(detail)) {
            return getString(R.string.image_failed);
        }
        return detail;
    }

    /**
     * Shows the progress panel and disables the five inputs while busy, and reverses both when
     * not. Each view is checked in turn, so calling it before onCreate binds them throws
     * UninitializedPropertyAccessException naming the first unset view.
     */
    public final void setBusy(boolean busy) {
        LinearLayout linearLayout = progressPanel;
        if (linearLayout != null) {
            linearLayout.setVisibility(busy ? View.VISIBLE : View.GONE);
            boolean enabled = !busy;
            MaterialButton materialButton = chooseImageButton;
            if (materialButton != null) {
                materialButton.setEnabled(enabled);
                MaterialButton materialButton2 = importButton;
                if (materialButton2 != null) {
                    materialButton2.setEnabled(enabled);
                    TextInputEditText textInputEditText = boardNameEdit;
                    if (textInputEditText != null) {
                        textInputEditText.setEnabled(enabled);
                        Spinner spinner = localeSpinner;
                        if (spinner != null) {
                            spinner.setEnabled(enabled);
                            MaterialCheckBox materialCheckBox = shareSampleCheckBox;
                            if (materialCheckBox != null) {
                                materialCheckBox.setEnabled(enabled);
                                // Starting work hides the error text but leaves its content.
                                // Passing false does not show the error again; only showError
                                // changes it back.
                                if (busy) {
                                    TextView textView = errorText;
                                    if (textView != null) {
                                        textView.setVisibility(View.GONE);
                                        return;
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("textError");
                                        throw null;
                                    }
                                }
                                return;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("checkboxShareSample");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("spinnerLocale");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("editBoardName");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("buttonImport");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("buttonChooseImage");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("progressPanel");
        throw null;
    }

    /**
     * A null or blank message both hides the error view and clears its text. Any other message is
     * shown in the view and also as a short toast, so repeated calls raise repeated toasts.
     */
    public final void showError(String message) {
        if (message == null || StringsKt.isBlank(message)) {
            TextView textView = errorText;
            if (textView != null) {
                textView.setVisibility(View.GONE);
                TextView textView2 = errorText;
                if (textView2 != null) {
                    textView2.setText("");
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("textError");
                    throw null;
                }
            }
            Intrinsics.throwUninitializedPropertyAccessException("textError");
            throw null;
        }
        TextView textView3 = errorText;
        if (textView3 != null) {
            textView3.setVisibility(View.VISIBLE);
            TextView textView4 = errorText;
            if (textView4 != null) {
                textView4.setText(message);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("textError");
                throw null;
            }
        }
        Intrinsics.throwUninitializedPropertyAccessException("textError");
        throw null;
    }

    /**
     * Empty or whitespace-only input never counts as a clash. Both sides are trimmed and then
     * compared case-sensitively, so an existing "Home " matches a typed " Home" but not "home".
     */
    public final void updateNameCollision() {
        EditText editText = boardNameEdit;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("editBoardName");
            throw null;
        }
        Editable textString = editText.getText();
        String text;
        String raw = null;
        if (textString != null && (text = textString.toString()) != null) {
            raw = StringsKt.trim(text).toString();
        }
        if (raw == null) {
            raw = "";
        }
        boolean found = false;
        if (raw.length() > 0) {
            for (LayoutModel layoutModel : existingBoards) {
                String name = StringsKt.trim(layoutModel.name).toString();
                if (StringsKt.equals(name, raw, false)) {
                    found = true;
                    break;
                }
            }
        }
        // Only the warning's visibility changes; the import button and the name field are left
        // untouched.
        TextView textView = nameCollisionText;
        if (textView != null) {
            textView.setVisibility(found ? View.VISIBLE : View.GONE);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("textNameCollision");
            throw null;
        }
    }
}
