/*
 * Builds the metadata tab for one ImageInfo read from the fragment arguments. It adds a
 * label/value row for the digital file id, one row per valid field, an optional repeat-photo link,
 * and a file-location row. Rows for related fields are underlined and clickable. A click asks in a
 * dialog whether to run a new search; on "Yes", SearchResultsActivity is opened with the field
 * name as the extra key and the value as its data. The location row's value view is kept so that
 * updateImageLocation can rewrite it later, which requires onCreateView to have run first.
 */
package org.bratebex.gpi;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.bratebex.gpi.model.ImageInfo;

public class GlacierPhotoInfoMetadataFragment extends Fragment{

    private ImageInfo info;
    private TextView locationValueView;

    private static final String  DIGITAL_FILE_ID_LABEL = "Digital File Id";
    private static final String  FILE_LOCATION_LABEL = "File Location on Device";

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The caller must supply arguments holding an ImageInfo under the key "info"; every later
        // method reads this field.
        info = (ImageInfo)getArguments().get("info");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState){
        View view = layoutInflater.inflate(R.layout.glacier_photo_info_metadata, null);
        LinearLayout metadataLayout = (LinearLayout)view.findViewById(R.id.glacier_photo_metadata_layout);

        // Add the digital file id for this image.
        metadataLayout.addView(addMetadataLine(DIGITAL_FILE_ID_LABEL, info.getDigitalFileId(), null, null, null));

        for (ImageInfo.DataField f : info.getValidFields()){
            String relatedField = null;
            // A related field passes its tag, which doNewSearch later uses as the intent extra
            // key. Other fields pass null, which leaves their value as plain, unclickable text.
            if(f.isRelatedField()){
                relatedField = f.getTag();
            }

            metadataLayout.addView(addMetadataLine(f.getLabel(), info.getMetadataInfo(f), relatedField, f.getRelatedFieldDialogText(), null));
            }

        // Add the repeat photo information
        if(info.getRepeatId() != null) {
            TextView repeatTextView = new TextView(getActivity());
            repeatTextView.setText(R.string.repeat_image_text);
            repeatTextView.setPadding(0,35,0,0);
            repeatTextView.setTextColor(Color.BLUE);
            metadataLayout.addView(repeatTextView);
            final String repeatId = info.getRepeatId();

            // The repeat link searches with the key "glacier_pairs" and the repeat id as the
            // value, using the same confirm dialog as related fields.
            repeatTextView.setOnClickListener(new RelatedFieldOnClickListener("glacier_pairs", "repeat photos of this glacier", repeatId));
        }

        // Add "file location on device" field
        String fileName = (info.getImageLocation() != null) ? info.getImageLocation().getAbsolutePath() : "...";
        // The top margin of 35 sets the location row apart from the rows above it, matching the
        // padding given to the repeat link.
        LinearLayout  locationLine = addMetadataLine(FILE_LOCATION_LABEL, fileName, null, null, 35);
        // Index 1 is the value TextView, because addMetadataLine adds the label first and the
        // value second.
        locationValueView = (TextView)locationLine.getChildAt(1);
        metadataLayout.addView(locationLine);

        return view;
    }

    /**
     * Update the file location field.
     *
     * @param fileLocation The new file location
     */
    public void updateImageLocation(File fileLocation){
        // A null location shows the "unknown location" string instead of a path.
        if(fileLocation != null){
            locationValueView.setText(fileLocation.getAbsolutePath());
        }else{
            locationValueView.setText(R.string.unknown_location);
        }

    }

    /**
     * Returns a horizontal row holding a formatted label and a value with a 10-pixel left margin.
     * A null marginTop leaves the default margins.
     */
    private LinearLayout addMetadataLine(String label, String value, String relatedField, String relatedLabel, Integer marginTop){
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if(marginTop != null){
            layoutParams.setMargins(0, marginTop, 0, 0);
        }
        linearLayout.setLayoutParams(layoutParams);

        TextView labelFld = new TextView(getActivity());

        labelFld.setText(getResources().getString(R.string.metadata_label_generic, label));
        linearLayout.addView(labelFld);

        TextView valueFld = new TextView(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, 0, 0, 0);
        valueFld.setLayoutParams(lp);

        // For related fields, the dialog text is built from relatedLabel and the value. For
        // example, relatedLabel "in" with value "1950" gives "photos taken in 1950".
        if(relatedField != null){
            SpannableString spanString = new SpannableString(value);
            // The underline spans the whole value, from 0 to its length.
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            valueFld.setText(spanString);
            valueFld.setTextColor( ContextCompat.getColor(getActivity(), R.color.GLACIER_BLUE));
            valueFld.setOnClickListener(new RelatedFieldOnClickListener(relatedField, "photos taken " + relatedLabel + " " + value, value));
        }else{
            valueFld.setText(value);
            valueFld.setTextColor( ContextCompat.getColor(getActivity(), R.color.AURORA_GREEN));
        }
        linearLayout.addView(valueFld);

        return linearLayout;
    }

    /**
     * Holds the search key, the dialog wording and the search value for one clickable row.
     */
    private class RelatedFieldOnClickListener implements View.OnClickListener{
        private final String fieldName;
        private final String fieldLabel;
        private final String fieldValue;

        public RelatedFieldOnClickListener(String fieldName, String fieldLabel, String fieldValue){
            this.fieldName = fieldName;
            this.fieldLabel = fieldLabel;
            this.fieldValue = fieldValue;
        }

        @Override
        public void onClick(final View v){
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both buttons share this listener, so only the positive button starts a
                    // search; "No" just closes the dialog.
                    if (which == AlertDialog.BUTTON_POSITIVE) {
                        doNewSearch(fieldName, fieldValue);
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage("Do a new search for " + fieldLabel + "?")
                    .setPositiveButton("Yes", onClickListener)
                    .setNegativeButton("No", onClickListener);

            builder.show();
        }
    }

    private void doNewSearch(String field, String value){
        Intent intent = new Intent(getActivity(), SearchResultsActivity.class);
        // The field name becomes the extra key, so the results screen receives exactly one
        // criterion per search.
        intent.putExtra(field, value);
       startActivity(intent);
    }
}
