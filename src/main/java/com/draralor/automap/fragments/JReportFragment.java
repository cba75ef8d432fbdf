/*
 * Builds a form for one report's parameters and turns what the user enters into a JSON request for
 * a result-loading screen. When no saved list exists, the parameter list is fetched off the main
 * thread. It is then sorted and drawn in this order: a date period pair, fields added by the
 * subclass, and then the prompted fields, which are either plain inputs or fields that open a
 * value-list screen. Every entered value is kept in mValues, keyed by parameter id, and the
 * parameter list and this map are saved and restored with instance state. Date values are held as
 * epoch milliseconds written as decimal strings.
 */
package com.draralor.automap.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.crashlytics.android.Crashlytics;
import com.draralor.automap.AutomapApplication;
import com.draralor.automap.Metrics;
import com.draralor.automap.R;
import com.draralor.automap.enums.JReportParamValueType;
import com.draralor.automap.enums.JReportParameterType;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.reports.ReportParameter;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses implement viewNonPromptedParams, which setParameters calls between the date pair and
 * the prompted fields, and viewIsEmpty, which createReport uses to decide whether to drop this
 * screen before moving on.
 */
public abstract class JReportFragment extends BaseFragment {

  public static final int LIB_SET = 2;
  public static final int NON_PROMPT_SET = 3;
  private static final String LOG_TAG = JReportFragment.class.getSimpleName();
  /**
   * Null until loaded or restored, and a null value makes onActivityCreated start the network
   * load. setParameters sorts this list in place by order.
   */
  protected ArrayList<? extends ReportParameter> mParameters;
  protected Long reportId;
  private String reportName;
  private boolean isExtern;
  private FragmentsCallbacks mCallbacks;
  private LinearLayout reportFieldsLayout;
  /**
   * Kept so onDestroy can cancel the load.
   */
  private AsyncTask<Void, Exception, Void> mAsyncTask;
  /**
   * For dates this holds millis strings. For library fields it holds the chosen text or the chosen
   * id, and for plain fields it holds the raw text.
   */
  protected HashMap<Long, String> mValues = new HashMap<>();
  private Button createReportBtn;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    mTitle = getString(R.string.reports);
    showTitle();

    View v = inflater.inflate(R.layout.fragment_jreport, container, false);
    TextView reportNameText = v.findViewById(R.id.reportNameText);
    reportFieldsLayout = v.findViewById(R.id.reportFieldsLayout);
    createReportBtn = v.findViewById(R.id.createReportBtn);

    Bundle data = getArguments();
    // Bundle.getLong returns 0 when the key is absent.
    reportId = data.getLong("id");
    isExtern = data.getBoolean("isExtern");
    reportName = data.getString("reportName");
    reportNameText.setText(reportName);

    createReportBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Metrics.Methods.sendMetric("OnClick Create report");
        createReport();
      }
    });
    // Stays disabled until the parameter views exist. It is enabled after a restore or in
    // onPostExecute.
    createReportBtn.setEnabled(false);

    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The host activity must implement FragmentsCallbacks, or this cast throws ClassCastException.
    mCallbacks = (FragmentsCallbacks) getActivity();

    // Restoring of saved parameters
    if (savedInstanceState != null) {
      // reportName is not saved here, because onCreateView reads it from the arguments again on
      // every rebuild.
      reportId = savedInstanceState.getLong("reportId");
      isExtern = savedInstanceState.getBoolean("isExtern");
      mParameters = savedInstanceState.getParcelableArrayList("mParameters");
      mValues = (HashMap<Long, String>) savedInstanceState.getSerializable("mValues");
    }

    // Restored parameters skip the network and rebuild the views from the saved values.
    if (mParameters == null)
      getParameters();
    else {
      setParameters();
      createReportBtn.setEnabled(true);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The request code matches the one passed to setTargetFragment in viewFieldWithValuesList, so
    // only results from the value-list screen are handled here.
    if (requestCode == JReportParamValuesFragment.PARAM_VALUES_FRAGMENT_ANSWER) {
      ReportParameter curParam = data.getParcelableExtra("param");
      JReportParamValueType valuesType =
          JReportParamValueType.find(data.getStringExtra("paramType"));
      // Defaults to -1 when the extra is absent.
      Long resultId = data.getLongExtra("resultId", -1);
      String result = data.getStringExtra("result");
      // A TEXT parameter picked from a library list stores the shown text. A pick from CARS or
      // GROUPS, or any non-TEXT parameter, stores the id instead, so a resultId of 42 becomes
      // "42".
      boolean isResultText = curParam.getType().equals(JReportParameterType.TEXT.getType())
          && valuesType != JReportParamValueType.CARS && valuesType != JReportParamValueType.GROUPS;

      // TextField view
      EditText paramValueTextField =
          (EditText) reportFieldsLayout.findViewWithTag(curParam.getId());
      paramValueTextField.setText(result);

      // Param-value pair
      Long paramId = curParam.getId();
      String value = isResultText ? result : resultId.toString();
      mValues.put(paramId, value);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putLong("reportId", reportId);
    outState.putBoolean("isExtern", isExtern);
    outState.putParcelableArrayList("mParameters", mParameters);
    outState.putSerializable("mValues", mValues);
  }

  @Override
  public void onDestroy() {
    if (mAsyncTask != null) {
      // With false, running background work is not interrupted, but onPostExecute is skipped, so
      // setParameters never touches a destroyed view.
      mAsyncTask.cancel(false);
      mAsyncTask = null;
    }
    Utils.fixInputMethodManager(getActivity());
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    AutomapApplication.getRefWatcher(getActivity()).watch(this);
  }

  private void getParameters() {
    mAsyncTask = new AsyncTask<Void, Exception, Void>() {

      @Override
      protected void onPreExecute() {
        showProgressDialog();
      }

      @Override
      protected Void doInBackground(Void... arg) {
        // The token is read on the background thread, just before the request.
        Token token = TokenManager.getToken();
        try {
          mParameters = isExtern
              ? Api.getService().getJReportExternParams(reportId, token.getValue())
              : Api.getService().getJReportParams(reportId, token.getValue());

        } catch (Exception e) {
          // Hands the error to onProgressUpdate on the main thread. doInBackground still returns
          // normally afterwards.
          publishProgress(e);
        }

        return null;
      }

      @Override
      protected void onProgressUpdate(Exception... values) {
        // At most one exception is published per run, so only the first element matters.
        Exception e = values[0];
        if (e instanceof NoConnectionException) {
          Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG)
              .show();
        } else if (e instanceof NoHttpResponseException) {
          Toast.makeText(getActivity(), getString(R.string.server_is_not_available),
              Toast.LENGTH_LONG).show();
        }
        // Any exception, including types that get no toast, closes the dialog and removes this
        // screen.
        if (e != null) {
          e.printStackTrace();
          dismissProgressDialog();
          mCallbacks.getNavigationHelper().removeFragment();
        }
      }

      @Override
      protected void onPostExecute(Void result) {
        dismissProgressDialog();
        setParameters();
        createReportBtn.setEnabled(true);
      }
    };

    mAsyncTask.execute();
  }

  private void setParameters() {
    // Empty parameters case
    if (mParameters == null || mParameters.size() == 0) {
      createReport();
      return;
    }

    // Sort by order attribute
    Collections.sort(mParameters, new Comparator<ReportParameter>() {
      @Override
      public int compare(ReportParameter lhs, ReportParameter rhs) {
        if (lhs.getOrder() == rhs.getOrder()) {
          return 0;
        } else if (lhs.getOrder() < rhs.getOrder()) {
          return -1;
        } else {
          return 1;
        }
      }
    });

    // Dirty solution of safe date parameters adding at the start of the fragment
    for (int i = 0; i < mParameters.size(); i++) {
      if (mParameters.get(i).getName().equals("in_date_from")) {
        ReportParameter fromDateParam = mParameters.get(i);
        ReportParameter tillDateParam = mParameters.get(i + 1);

        viewDateFields(fromDateParam, tillDateParam);
        break;
      }
    }

    // View all needed parameters
    viewNonPromptedParams();
    // Date pair first, then the subclass's fields, then the prompted ones, which is also the order
    // they appear on screen.
    viewPromptedParams();

    // Needed to support visibility change on keyboard view for different parameter inputs
    setupUIForKeyboard((View) reportFieldsLayout.getParent());
  }

  private void viewPromptedParams() {
    for (int i = 0; i < mParameters.size(); i++) {
      ReportParameter curParam = mParameters.get(i);

      // DATE parameters are skipped here because the date pair already drew them. Non-prompted
      // ones are left to the subclass.
      if (curParam.getPrompt()
          && JReportParameterType.find(curParam.getType()) != JReportParameterType.DATE) {
        // All library parameters must be handled in separate list
        if (curParam.getLib()) {
          // isExtern decides which value source the list screen queries.
          JReportParamValueType valuesType =
              isExtern ? JReportParamValueType.EXTERN_LIB : JReportParamValueType.LIB;
          viewFieldWithValuesList(valuesType, curParam);
        } else {
          viewPlainEditTextField(curParam);
        }
      }
    }
  }

  private void viewPlainEditTextField(ReportParameter curParam) {
    LayoutInflater inflater =
        (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    LinearLayout layout =
        (LinearLayout) inflater.inflate(R.layout.template_jreport_param, reportFieldsLayout, false);
    // Uses the int value of the id, so ids beyond int range lose their high bits.
    layout.setId(curParam.getId().intValue());

    // Set parameter name
    TextView textView = layout.findViewById(R.id.report_param_name);
    textView.setText(curParam.getDescription());

    // Set value field
    final EditText editText = layout.findViewById(R.id.report_param_input);
    final Long paramId = curParam.getId();
    // The restored value is set before the watcher is attached, so restoring does not trigger a
    // write back into mValues.
    if (mValues.containsKey(paramId)) {
      editText.setText(mValues.get(paramId));
    }
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Ignored
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Ignored
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Every edit overwrites the stored value, including with an empty string, which
        // addValueFromField later rejects.
        mValues.put(paramId, s.toString());
      }
    });

    // Special numerical fields handling with input type restriction
    JReportParameterType paramType = JReportParameterType.find(curParam.getType());
    // TEXT keeps the layout's input type. NUM allows a sign and decimals, and every other type
    // gets a signed whole-number keyboard.
    if (paramType != JReportParameterType.TEXT) {
      int inputType = paramType == JReportParameterType.NUM
          ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
              | InputType.TYPE_NUMBER_FLAG_DECIMAL
          : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
      editText.setInputType(inputType);
    }

    reportFieldsLayout.addView(layout);
  }

  private void viewDateFields(ReportParameter from, ReportParameter till) {
    LayoutInflater inflater =
        (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.template_jreport_date_param,
        reportFieldsLayout, false);

    // DATE_FROM_PARAMETER
    LinearLayout dateTimeFrom = layout.findViewById(R.id.report_param_datetime_from);
    final Long fromParamId = from.getId();
    setDateTimeLayout(fromParamId, dateTimeFrom);

    // DATE_TILL_PARAMETER
    LinearLayout dateTimeTill = layout.findViewById(R.id.report_param_datetime_till);
    final Long tillParamId = till.getId();
    setDateTimeLayout(tillParamId, dateTimeTill);

    reportFieldsLayout.addView(layout);

    // Set date period values. If values are available we set date exactly like it was before
    // fragment destroying. By default we set date for the previous day.
    Calendar from_cal = Calendar.getInstance();
    if (mValues.containsKey(fromParamId)) {
      // A stored millis value brings back the exact moment that was saved.
      from_cal.setTimeInMillis(Long.parseLong(mValues.get(fromParamId)));
    } else {
      from_cal.add(Calendar.DATE, -1);
    }
    updateDateField(fromParamId, from_cal.get(Calendar.YEAR), from_cal.get(Calendar.MONTH),
        from_cal.get(Calendar.DAY_OF_MONTH));
    Calendar till_cal = Calendar.getInstance();
    if (mValues.containsKey(tillParamId)) {
      till_cal.setTimeInMillis(Long.parseLong(mValues.get(tillParamId)));
    }
    updateDateField(tillParamId, till_cal.get(Calendar.YEAR), till_cal.get(Calendar.MONTH),
        till_cal.get(Calendar.DAY_OF_MONTH));
  }

  /**
   * Method to handle date/time fields setting. It is used for date period setting.
   * 
   * @param dateTimeId - the parameter ID associated with the dateTime field.
   * @param dateTimeLayout - appropriate View with date and time fields.
   */
  private void setDateTimeLayout(final Long dateTimeId, LinearLayout dateTimeLayout) {
    // All text are setted in updateDateField method after DateTimePicker results.
    dateTimeLayout.setTag(dateTimeId);

    // DATE SETUP
    View date = dateTimeLayout.findViewById(R.id.report_param_date);
    date.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Calendar c = Calendar.getInstance();

        // Setup some its parameters id needed. For ex. date fields has
        // persisted calendars.
        if (mValues.containsKey(dateTimeId)) {
          c.setTimeInMillis(Long.parseLong(mValues.get(dateTimeId)));
        }

        // The dialog's tag is the parameter id as a string, which DateSetListener parses back to
        // know which field to update.
        DatePickerDialog picker = DatePickerDialog.newInstance(new DateSetListener(),
            c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.show(getFragmentManager(), dateTimeId.toString());
      }
    });

    // TIME SETUP
    TextView time = dateTimeLayout.findViewById(R.id.report_param_time);
    // The listener carries the id and the text view itself, so its dialog needs no tag.
    final TimeListener timeListener = new TimeListener(dateTimeId, time);
    time.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Calendar c = Calendar.getInstance();
        if (mValues.containsKey(dateTimeId)) {
          c.setTimeInMillis(Long.parseLong(mValues.get(dateTimeId)));
        }

        // The true argument selects 24-hour mode, matching the HH:mm display.
        TimePickerDialog picker = TimePickerDialog.newInstance(timeListener,
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
        picker.show(getFragmentManager(), null);
      }
    });
  }

  protected void viewFieldWithValuesList(final JReportParamValueType paramType,
      final ReportParameter param) {
    LayoutInflater inflater =
        (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    LinearLayout layout =
        (LinearLayout) inflater.inflate(R.layout.template_jreport_param, reportFieldsLayout, false);

    TextView nameText = layout.findViewById(R.id.report_param_name);
    nameText.setText(param.getDescription());

    EditText field = layout.findViewById(R.id.report_param_input);
    // Not focusable, so a tap opens the list screen instead of the keyboard. The chosen value
    // comes back through onActivityResult.
    field.setFocusable(false);
    // onActivityResult finds this field by the parameter id.
    field.setTag(param.getId());
    field.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        JReportParamValuesFragment f =
            JReportParamValuesFragment.newInstance(param, paramType.getType(), reportId);
        f.setTargetFragment(JReportFragment.this, JReportParamValuesFragment.PARAM_VALUES_FRAGMENT_ANSWER);
        mCallbacks.getNavigationHelper().setFragment(f, false);
      }
    });

    reportFieldsLayout.addView(layout);
  }

  private void setupUIForKeyboard(View view) {
    // Set up touch listener for non-text box views to hide keyboard.
    if (!(view instanceof EditText)) {
      view.setOnTouchListener(new View.OnTouchListener() {
        // Returns false so the touch still reaches the view's own handling.
        public boolean onTouch(View v, MotionEvent event) {
          Utils.hideSoftKeyboard(getActivity());
          return false;
        }
      });
    }

    // If a layout container, iterate over children and seed recursion.
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View innerView = ((ViewGroup) view).getChildAt(i);
        setupUIForKeyboard(innerView);
      }
    }
  }

  private void updateDateField(long paramId, int year, int month, int monthDay) {
    Calendar c = Calendar.getInstance();
    // Only year, month and day are replaced. Hour, minute and second are kept from the stored
    // value, so a restored or newly picked date keeps its time; with none stored they are now.
    if (mValues.containsKey(paramId)) {
      c.setTimeInMillis(Long.parseLong(mValues.get(paramId)));
    }
    // The month is zero-based, as both Calendar and the picker use it.
    c.set(year, month, monthDay);

    // The layout must already carry the tag from setDateTimeLayout. The primitive id is boxed to
    // Long so equals matches that tag.
    LinearLayout root = (LinearLayout) reportFieldsLayout.findViewWithTag(paramId);

    // Set date string
    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
    formatter.setTimeZone(c.getTimeZone());
    TextView dateText = root.findViewById(R.id.report_param_date);
    dateText.setText(formatter.format(c.getTime()));

    // Set time string
    formatter = new SimpleDateFormat("HH:mm");
    formatter.setTimeZone(c.getTimeZone());
    TextView timeText = root.findViewById(R.id.report_param_time);
    timeText.setText(formatter.format(c.getTime()));

    // Store current calendar
    mValues.put(paramId, Long.toString(c.getTimeInMillis()));
  }

  protected void createReport() {
    // Check for all needed values
    JSONObject json = null;
    try {
      // createJSON returns null after showing its own toast when validation fails. A JSONException
      // is logged and also ends with no request.
      json = new JReportCreator().createJSON();
    } catch (JSONException e) {
      Crashlytics.logException(e);
    }
    if (json == null)
      return;

    // Remove fragment from backstack
    if (viewIsEmpty()) {
      mCallbacks.getNavigationHelper().removeFragment();
    }

    // Go to JReportResultLoadingFragment
    mCallbacks.getNavigationHelper().setFragment(
        JReportResultLoadingFragment.newInstance(json.toString(), reportName), false);
  }

  /**
   * Lets createReport decide whether to remove this screen before opening the result screen.
   */
  protected abstract boolean viewIsEmpty();

  /**
   * Called from setParameters after the date pair and before the prompted fields, so the fields it
   * adds appear between them.
   */
  protected abstract void viewNonPromptedParams();

  /**
   * Changes only the hour and minute of a stored date. It expects mValues to already hold millis
   * for mParamId, which updateDateField writes while viewDateFields builds the pair.
   */
  private class TimeListener implements TimePickerDialog.OnTimeSetListener {

    long mParamId;
    TextView mTimeText;

    TimeListener(long paramId, TextView time) {
      mParamId = paramId;
      mTimeText = time;
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(Long.parseLong(mValues.get(mParamId)));
      // Seconds and milliseconds carry over from the stored value.
      c.set(Calendar.HOUR_OF_DAY, hourOfDay);
      c.set(Calendar.MINUTE, minute);

      SimpleDateFormat stf = new SimpleDateFormat("HH:mm");
      stf.setTimeZone(c.getTimeZone());
      mTimeText.setText(stf.format(c.getTime()));

      // Store current calendar
      mValues.put(mParamId, Long.toString(c.getTimeInMillis()));
    }
  }

  private class DateSetListener implements
      DatePickerDialog.OnDateSetListener {
    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
      // The tag was set to the parameter id string in picker.show.
      long tag = Long.parseLong(dialog.getTag());
      updateDateField(tag, year, month, day);
    }
  }

  private class JReportCreator {

    /**
     * Builds an object with extern, fileType, reportId as a string, and params. params is an array
     * of name/type/value objects in sorted parameter order, with date values sent as millis.
     */
    public JSONObject createJSON() throws JSONException {
      JSONObject json = new JSONObject();

      json.put("extern", isExtern);
      json.put("fileType", "pdf");
      json.put("reportId", reportId.toString());

      long dateFrom = 0;
      long dateTill = 0;
      JSONArray params = new JSONArray();
      for (ReportParameter curParam : mParameters) {
        Long paramId = curParam.getId();
        JReportParameterType paramType = JReportParameterType.find(curParam.getType());

        JSONObject obj =
            new JSONObject().put("name", curParam.getName()).put("type", curParam.getType());
        // Any DATE parameter not named in_date_from counts as the period end.
        if (paramType == JReportParameterType.DATE) {
          long dateLong = Long.parseLong(mValues.get(paramId));
          obj.put("value", dateLong);

          if (curParam.getName().equals("in_date_from"))
            dateFrom = dateLong;
          else
            dateTill = dateLong;
        } else {
          if (!addValueFromField(obj, curParam, paramType)) {
            return null;
          }
        }

        params.put(obj);
      }

      // A start later than the end is rejected, while equal values pass. With no date parameters
      // both stay 0 and pass.
      if (dateFrom > dateTill) {
        Toast.makeText(getActivity(), getString(R.string.jreport_invalid_period),
            Toast.LENGTH_LONG).show();
        return null;
      }

      json.put("params", params);
      return json;
    }

    public boolean addValueFromField(JSONObject obj, ReportParameter curParam,
        JReportParameterType paramType) {
      // A missing or empty value stops the request with a toast naming the parameter in upper
      // case.
      String value = mValues.get(curParam.getId());
      if (value == null || value.equals("")) {
        Toast
            .makeText(
                getActivity(),
                getActivity().getString(R.string.fill_empty_field)
                    + curParam.getDescription().toUpperCase(), Toast.LENGTH_LONG).show();
        return false;
      }

      try {
        // A type without a constant comes as null, which a switch would throw on (and the catch
        // below report as a bad number); it goes to the default as DATE, never sent from a field.
        switch (paramType == null ? JReportParameterType.DATE : paramType) {
          case INT:
            // "12" becomes 12. "1.5" throws NumberFormatException, which the catch below reports.
            obj.put("value", Integer.parseInt(value));
            break;
          case NUM:
            // "1.5" becomes 1.5.
            obj.put("value", Double.parseDouble(value));
            break;
          case TEXT:
            obj.put("value", value);
            break;
          default:
            Toast.makeText(
                getActivity(),
                getString(R.string.invalid_parameter_type, curParam.getType())
                    + curParam.getDescription().toUpperCase(), Toast.LENGTH_LONG).show();
            return false;
        }
      } catch (Exception e) {
        Toast.makeText(
            getActivity(),
            getString(R.string.incorrect_number_representation)
                + curParam.getDescription().toUpperCase(), Toast.LENGTH_LONG).show();
        return false;
      }
      return true;
    }

  }

}
