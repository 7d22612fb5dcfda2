/*
 * Edits the reply filter settings, all kept in SettingsStore under the map DB_REPLY_SETTINGS_MAP.
 * Each option has a checkbox whose listener shows or hides the layout that holds its input;
 * bindViews attaches those listeners before loadSettings restores stored values, so restored
 * checked options fire them too. The save handler runs validateInputs and, only when it passes,
 * saveSettings writes every checkbox state and trimmed input back and the screen closes. The
 * reply-to-email flag is read and written through ReplyUtils instead of the map.
 */
package com.brirodor.smslater.ui.timing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.utils.EmailUtils;
import com.brirodor.smslater.utils.ReplyUtils;

public class EditReplySettingsActivity extends BaseSubActivity {
  RelativeLayout flagLayout;

  EditText numbersExcludesInput;

  EditText numbersPrefixInput;

  EditText numbersSuffixInput;

  EditText areaCodeInput;

  EditText keywordsExcludesInput;

  EditText replyEmailInput;

  RelativeLayout numbersExcludesLayout;

  RelativeLayout numbersPrefixLayout;

  RelativeLayout numbersSuffixLayout;

  RelativeLayout areaCodeLayout;

  RelativeLayout keywordsExcludesLayout;

  RelativeLayout hideOngoingLayout;

  RelativeLayout replyEmailLayout;

  CheckBox numbersExcludesCheck;

  CheckBox numbersPrefixCheck;

  CheckBox numbersSuffixCheck;

  CheckBox areaCodeCheck;

  CheckBox keywordsExcludesCheck;

  CheckBox hideOngoingCheck;

  CheckBox replyEmailCheck;

  CheckBox flagCheck;
  /**
   * The hideOngoing value as loaded, compared with the checkbox at save time to decide whether to
   * show the delayed-effect notice.
   */
  private boolean hideOngoingSaved;

  private void bindViews() {
    numbersExcludesCheck = (CheckBox) findViewById(R.id.set_replay_numbers_excludes);
    numbersExcludesLayout = (RelativeLayout) findViewById(R.id.reply_numbers_excludes_layout);
    numbersExcludesInput = (EditText) findViewById(R.id.edit_reply_numbers_excludes);
    numbersPrefixCheck = (CheckBox) findViewById(R.id.set_replay_numbers_prefix);
    numbersPrefixLayout = (RelativeLayout) findViewById(R.id.reply_numbers_prefix_layout);
    numbersPrefixInput = (EditText) findViewById(R.id.edit_reply_numbers_prefix);
    numbersSuffixCheck = (CheckBox) findViewById(R.id.set_replay_numbers_suffix);
    numbersSuffixLayout = (RelativeLayout) findViewById(R.id.reply_numbers_suffix_layout);
    numbersSuffixInput = (EditText) findViewById(R.id.edit_reply_numbers_suffix);
    areaCodeCheck = (CheckBox) findViewById(R.id.set_replay_area_code);
    areaCodeLayout = (RelativeLayout) findViewById(R.id.reply_area_code_layout);
    areaCodeInput = (EditText) findViewById(R.id.edit_reply_area_code);
    keywordsExcludesCheck = (CheckBox) findViewById(R.id.set_replay_keywords_excludes);
    keywordsExcludesLayout =
        (RelativeLayout) findViewById(R.id.reply_keywords_excludes_layout);
    keywordsExcludesInput = (EditText) findViewById(R.id.edit_reply_keywords_excludes);
    replyEmailCheck = (CheckBox) findViewById(R.id.set_reply_email);
    replyEmailLayout = (RelativeLayout) findViewById(R.id.reply_email_layout);
    replyEmailInput = (EditText) findViewById(R.id.edit_reply_email);
    flagCheck = (CheckBox) findViewById(R.id.set_reply_flag);
    flagLayout = (RelativeLayout) findViewById(R.id.reply_reply_flags);
    hideOngoingCheck = (CheckBox) findViewById(R.id.set_hide_ongoing);
    hideOngoingLayout = (RelativeLayout) findViewById(R.id.reply_hide_ongoing_layout);
    // Listeners go on before loadSettings so that its setChecked(true) calls fire them and reveal
    // the matching layouts.
    bindVisibilityToggles();
    loadSettings();
  }

  /**
   * Each toggle follows one rule: checked shows its layout, unchecked sets it GONE so the hidden
   * layout takes no space.
   */
  private void bindVisibilityToggles() {
    numbersExcludesCheck.setOnCheckedChangeListener(
        new CheckBox.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            numbersExcludesLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
          }
        });
    numbersPrefixCheck.setOnCheckedChangeListener(
        new CheckBox.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            numbersPrefixLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
          }
        });
    numbersSuffixCheck.setOnCheckedChangeListener(
        new CheckBox.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            numbersSuffixLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
          }
        });
    areaCodeCheck.setOnCheckedChangeListener(
        new CheckBox.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            areaCodeLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
          }
        });
    keywordsExcludesCheck.setOnCheckedChangeListener(
        new CheckBox.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            keywordsExcludesLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
          }
        });
    hideOngoingCheck.setOnCheckedChangeListener(
        new CheckBox.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            hideOngoingLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
          }
        });
    replyEmailCheck.setOnCheckedChangeListener(
        new CheckBox.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            replyEmailLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
          }
        });
    flagCheck.setOnCheckedChangeListener(
        new CheckBox.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            flagLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
          }
        });
  }

  /**
   * For each option, a stored flag of true in any letter case, such as "TRUE", checks the box and
   * fills its input from the companion key; any other value, such as "yes" or a missing entry,
   * leaves both the box and the input untouched.
   */
  private void loadSettings() {
    String allowNumberExcludes =
        SettingsStore.getInstance(this)
            .getMapValue("DB_REPLY_SETTINGS_MAP", "isSetNumbersExcludes");
    if (allowNumberExcludes != null && Boolean.parseBoolean(allowNumberExcludes)) {
      numbersExcludesCheck.setChecked(true);
      numbersExcludesInput.setText(
          SettingsStore.getInstance(this)
              .getMapValue(
                  "DB_REPLY_SETTINGS_MAP", "theNumbersExcludes"));
    }
    String allowKeywordExcludes =
        SettingsStore.getInstance(this)
            .getMapValue("DB_REPLY_SETTINGS_MAP", "isSetKeywordsExcludes");
    if (allowKeywordExcludes != null && Boolean.parseBoolean(allowKeywordExcludes)) {
      keywordsExcludesCheck.setChecked(true);
      keywordsExcludesInput.setText(
          SettingsStore.getInstance(this)
              .getMapValue(
                  "DB_REPLY_SETTINGS_MAP", "theKeywordsExcludes"));
    }
    String allowNumberPrefix =
        SettingsStore.getInstance(this)
            .getMapValue("DB_REPLY_SETTINGS_MAP", "isSetNumbersPrefix");
    if (allowNumberPrefix != null && Boolean.parseBoolean(allowNumberPrefix)) {
      numbersPrefixCheck.setChecked(true);
      numbersPrefixInput.setText(
          SettingsStore.getInstance(this)
              .getMapValue("DB_REPLY_SETTINGS_MAP", "theNumbersPrefix"));
    }
    String allowNumberSuffix =
        SettingsStore.getInstance(this)
            .getMapValue("DB_REPLY_SETTINGS_MAP", "isSetNumbersSuffix");
    if (allowNumberSuffix != null && Boolean.parseBoolean(allowNumberSuffix)) {
      numbersSuffixCheck.setChecked(true);
      numbersSuffixInput.setText(
          SettingsStore.getInstance(this)
              .getMapValue("DB_REPLY_SETTINGS_MAP", "theNumbersSuffix"));
    }
    String allowAreaCode =
        SettingsStore.getInstance(this)
            .getMapValue("DB_REPLY_SETTINGS_MAP", "isSetAreaCode");
    if (allowAreaCode != null && Boolean.parseBoolean(allowAreaCode)) {
      areaCodeCheck.setChecked(true);
      areaCodeInput.setText(
          SettingsStore.getInstance(this)
              .getMapValue("DB_REPLY_SETTINGS_MAP", "theAreaCode"));
    }
    String allowReplyEmail =
        SettingsStore.getInstance(this)
            .getMapValue("DB_REPLY_SETTINGS_MAP", "isSetReplyEmail");
    if (allowReplyEmail != null && Boolean.parseBoolean(allowReplyEmail)) {
      replyEmailCheck.setChecked(true);
      replyEmailInput.setText(
          SettingsStore.getInstance(this)
              .getMapValue("DB_REPLY_SETTINGS_MAP", "replyEmail"));
    }
    // The flag option is not stored in the map; ReplyUtils reports its saved state.
    if (ReplyUtils.isReplyToEmail(this)) {
      flagCheck.setChecked(true);
    }
    String hideOngoing =
        SettingsStore.getInstance(this)
            .getMapValue("DB_REPLY_SETTINGS_MAP", "hideOngoing");
    // hideOngoingSaved is set on both branches so it matches whatever was loaded, with a missing
    // entry counting as false.
    if (hideOngoing != null && Boolean.parseBoolean(hideOngoing)) {
      hideOngoingCheck.setChecked(true);
      hideOngoingSaved = true;
    } else {
      hideOngoingSaved = false;
    }
  }

  /**
   * Every flag and every trimmed text is written, even for unchecked options, so an unchecked
   * option's stored text becomes whatever its input now holds, which is often empty because
   * loadSettings fills inputs only for enabled options.
   */
  private void saveSettings() {
    // Flags are stored as the strings true or false, the form loadSettings parses back.
    SettingsStore.getInstance(this)
        .putMapEntry("DB_REPLY_SETTINGS_MAP", "isSetNumbersExcludes",
            String.valueOf(numbersExcludesCheck.isChecked()));
    SettingsStore.getInstance(this)
        .putMapEntry("DB_REPLY_SETTINGS_MAP", "theNumbersExcludes",
            numbersExcludesInput.getText().toString().trim());
    SettingsStore.getInstance(this)
        .putMapEntry("DB_REPLY_SETTINGS_MAP", "isSetKeywordsExcludes",
            String.valueOf(keywordsExcludesCheck.isChecked()));
    SettingsStore.getInstance(this)
        .putMapEntry("DB_REPLY_SETTINGS_MAP", "theKeywordsExcludes",
            keywordsExcludesInput.getText().toString().trim());
    SettingsStore.getInstance(this)
        .putMapEntry("DB_REPLY_SETTINGS_MAP", "isSetNumbersPrefix",
            String.valueOf(numbersPrefixCheck.isChecked()));
    SettingsStore.getInstance(this)
        .putMapEntry("DB_REPLY_SETTINGS_MAP", "theNumbersPrefix",
            numbersPrefixInput.getText().toString().trim());
    SettingsStore.getInstance(this)
        .putMapEntry("DB_REPLY_SETTINGS_MAP", "isSetNumbersSuffix",
            String.valueOf(numbersSuffixCheck.isChecked()));
    SettingsStore.getInstance(this)
        .putMapEntry("DB_REPLY_SETTINGS_MAP", "theNumbersSuffix",
            numbersSuffixInput.getText().toString().trim());
    SettingsStore.getInstance(this)
        .putMapEntry("DB_REPLY_SETTINGS_MAP", "isSetAreaCode",
            String.valueOf(areaCodeCheck.isChecked()));
    SettingsStore.getInstance(this)
        .putMapEntry("DB_REPLY_SETTINGS_MAP", "theAreaCode",
            areaCodeInput.getText().toString().trim());
    SettingsStore.getInstance(this)
        .putMapEntry("DB_REPLY_SETTINGS_MAP", "isSetReplyEmail",
            String.valueOf(replyEmailCheck.isChecked()));
    SettingsStore.getInstance(this)
        .putMapEntry("DB_REPLY_SETTINGS_MAP", "replyEmail",
            replyEmailInput.getText().toString().trim());
    // The flag goes through ReplyUtils, matching how loadSettings reads it.
    ReplyUtils.setReplyToEmail(this, flagCheck.isChecked());
    SettingsStore.getInstance(this)
        .putMapEntry("DB_REPLY_SETTINGS_MAP", "hideOngoing",
            String.valueOf(hideOngoingCheck.isChecked()));
    // Changing the ongoing-notification setting only takes effect later, so tell the user
    if (hideOngoingCheck.isChecked() != hideOngoingSaved) {
      // The notice appears only when the checkbox differs from the loaded value, e.g. loaded false
      // and saved true, or the reverse.
      Toast.makeText(this, R.string.open_set_hide_ongoing_alert, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected int getToolbarId() {
    return R.id.toolbar;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only delegates to the base class; no result is handled here.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    // Backing out calls neither validateInputs nor saveSettings.
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The layout is set before bindViews so that each of its findViewById calls finds its view.
    setContentView(R.layout.activity_edit_reply_settings);
    super.onCreate(savedInstanceState);
    setTitle(getString(R.string.title_reply_settings));
    bindViews();
  }

  /**
   * Checks stop at the first failure. A checked option with blank input fails without a toast of
   * its own, while the email and area code rules show their own toasts; unchecked options are
   * skipped whatever their text holds.
   */
  public boolean validateInputs() {
    // Inputs are trimmed first and StringUtils.isBlank treats whitespace as blank, so an input of
    // only spaces fails.
    if (numbersExcludesCheck.isChecked()
        && StringUtils.isBlank(numbersExcludesInput.getText().toString().trim())) {
      return false;
    }
    if (keywordsExcludesCheck.isChecked()
        && StringUtils.isBlank(keywordsExcludesInput.getText().toString().trim())) {
      return false;
    }
    if (numbersPrefixCheck.isChecked()
        && StringUtils.isBlank(numbersPrefixInput.getText().toString().trim())) {
      return false;
    }
    if (numbersSuffixCheck.isChecked()
        && StringUtils.isBlank(numbersSuffixInput.getText().toString().trim())) {
      return false;
    }
    if (replyEmailCheck.isChecked()) {
      if (StringUtils.isBlank(replyEmailInput.getText().toString().trim())) {
        return false;
      }
      // At most two space-separated addresses are accepted
      String[] emails = replyEmailInput.getText().toString().trim().split(" ");
      if (emails != null && emails.length > 2) {
        Toast.makeText(this, R.string.invalid_email_address, Toast.LENGTH_LONG).show();
        return false;
      }
      // Each part must pass EmailUtils.isValidEmail; one bad address rejects the whole field.
      for (String email : emails) {
        if (!EmailUtils.isValidEmail(email)) {
          Toast.makeText(this, R.string.invalid_email_address, Toast.LENGTH_LONG).show();
          return false;
        }
      }
    }
    // The area code must be non-blank before the plus check runs.
    if (areaCodeCheck.isChecked()) {
      if (StringUtils.isBlank(areaCodeInput.getText().toString().trim())) {
        return false;
      }
      // A leading plus, as in "+12", is rejected; only the first character of the trimmed text is
      // tested.
      if (areaCodeInput.getText().toString().trim().startsWith("+")) {
        Toast.makeText(this, R.string.tip_can_not_input_country_area_code, Toast.LENGTH_LONG)
            .show();
        return false;
      }
    }
    // The flag and hide-ongoing options have no rules here, so they never cause a failure.
    return true;
  }

  /**
   * Takes the clicked View as a click handler does; the screen closes only after a successful save
   * and otherwise stays open with its inputs intact.
   */
  public void onSaveReplySettings(View view) {
    if (validateInputs()) {
      saveSettings();
      Toast.makeText(this, R.string.tip_save_success, Toast.LENGTH_LONG).show();
      finish();
    } else {
      // Shown for any false result from validateInputs, after whatever toast validateInputs itself
      // showed.
      Toast.makeText(this, R.string.can_not_be_empty, Toast.LENGTH_LONG).show();
    }
  }
}
