/*
 * Renders a submitted form and its stored answers as one HTML page, written through an encrypting
 * stream to a file in the form HTML directory, and returns the file name or null. generateHTML
 * walks the pages in order and skips hidden ones. It gives each field to the Context-taking
 * writeField, which formats the value by control type and passes the markup to the low-level
 * writeField. Repeatable and table fields are expanded row by row from the data store. For
 * transfer submissions it picks a last page to render and adds transfer status footers. Each write
 * helper opens tags that a partner helper closes, so they must be called in matched pairs.
 */
package com.sollaren.customappbuilder.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Base64;

import app.crash.report.core.CrashReporter;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.encryption.EncryptDecrypt;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.models.FieldControlType;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldBinaryData;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.FormFieldScanData;
import com.sollaren.customappbuilder.models.FormPage;
import com.sollaren.customappbuilder.models.TransferExtraInfo;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.models.TransferSubmission;
import com.sollaren.customappbuilder.ui.view.CustomCurrencyField;
import com.att.workforcemanager.R;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTMLGenerator {
    private static final Logger Log = LoggerFactory.getLogger(HTMLGenerator.class);

    /**
     * Divisor for each thumbnail's pixel height and width in the img attributes; integer division
     * means a 401x300 image is shown at 200x150.
     */
    private static final int IMAGE_SCALE = 2;
    /**
     * Created lazily by the image branch of writeField on first use and then reused by every later
     * call, since it is static.
     */
    private static EncryptDecrypt encryptDecrypt;


	/**
	 * Returns the file name, for example encrypted_42.html for id 42. Returns null when form or
	 * data is null, or when an IO, security or out-of-memory error is caught, logged and reported
	 * as non-fatal. submitted is epoch milliseconds printed in the header; transferForm may be
	 * null.
	 */
	public static String generateHTML(Context context, String moduleName, long submitted,
                                      Form form, FormData data, TransferForm transferForm, long id)
    {
        String filename = null;
		try {
			if (form != null && data != null) {
				// Built once per render and handed to every write helper, so all fields share the
				// same date and time formatters.
				Formatters formatters = new Formatters(context);
				IDataAccess dataAccess = DataAccess.getInstance();

                // accent color without its alpha component, for use in HTML
                String color = dataAccess.getAccentColor();
                // Keeps the first character and drops the next two: a nine-character value such as
                // #FF3366CC becomes #3366CC. The accent color therefore needs at least three
                // characters.
                String alphaColor = color.substring(0, 1) + color.substring(3);

                // All four stay 0 for non-transfer submissions, where they are never read, because
                // both the cutoff and the final footer also test data.isTransfer().
                int lastReceivedTransferPageNumber = 0;
                int nextVisibleTransferPointPageNumber = 0;
                int prevVisibleTransferPointPageNumber = 0;
                int maxPageNum = 0;

                if (data.isTransfer()) {
                    // avoid an NPE when no transferForm is supplied
                    if (transferForm != null) {
                        lastReceivedTransferPageNumber =
                                transferForm.getLastReceivedTransferPageNumber(form.getPages());
                    }
                    else {
                        // -1 stands for no received transfer page; it also turns off the per-page
                        // transfer footers below, which need a value above -1.
                        lastReceivedTransferPageNumber = -1;
                    }

                    // The code treats -1 from these two lookups as none found, and each branch
                    // below maps that case to maxPageNum = -1 so the fallback can choose a page.
                    nextVisibleTransferPointPageNumber =
                            TransferForm.getNextVisibleTransferPointPageNumber(form, data,
                                    transferForm);
                    prevVisibleTransferPointPageNumber =
                            TransferForm.getPrevVisibleTransferPointPageNumber(
                                    nextVisibleTransferPointPageNumber, form, data);

                    boolean declinedTransfer = data.isTransferDeclineOrCancel();
                    // Chooses the cutoff. A normal transfer stops at the visible page before the
                    // next transfer point, a cancel stops at the last received transfer page, and
                    // a decline stops at the visible page before the previous transfer point.
                    if(!declinedTransfer) {
                        if (nextVisibleTransferPointPageNumber != -1) {
                            maxPageNum = data.findPreviousVisiblePageNumber(
                                    nextVisibleTransferPointPageNumber,
                                    form.getPages());
                        }
                        else {
                            maxPageNum = -1;
                        }
                    }
                    else { // it was a transfer decline or cancel
                        if(data.isTransferCancel()) {
                            // With no transferForm this is -1, which sends the cancel case into
                            // the last-visible-page fallback below.
                            maxPageNum = lastReceivedTransferPageNumber;
                        }
                        else { // it was a transfer decline
                            if(prevVisibleTransferPointPageNumber != -1) {
                                maxPageNum = data.findPreviousVisiblePageNumber(prevVisibleTransferPointPageNumber,
                                        form.getPages());
                            }
                            else {
                                maxPageNum = -1;
                            }
                        }
                    }
                    // If we didn't get the max page number above then we will use the last page
                    // visible to the user and stop after that
                    if (maxPageNum == -1) {
                        // Starts the search from the page count, one past the last index, so with
                        // five pages it looks back from index 5.
                        maxPageNum =
                                data.findPreviousVisiblePageNumber(form.getPages().size(),
                                        form.getPages());
                    }

                    Log.debug("generateHTML(): lastReceivedTransferPagerNumber={}, " +
                                    "prevVisibleTransferPointPageNumber={}, " +
                                    "nextVisibleTransferPointPageNumber={}, maxPageNum={}",
                            lastReceivedTransferPageNumber, prevVisibleTransferPointPageNumber,
                            nextVisibleTransferPointPageNumber, maxPageNum);
                }

                File dir = Utilities.getFormHtmlPath(context);
                // Locale.US keeps the id digits ASCII whatever the device locale; the name depends
                // only on id, so a second render with the same id reuses the same file name.
                filename = String.format(Locale.US, "%s%d%s", "encrypted_", id, ".html");
                File file = new File(dir, filename);

				BufferedWriter writer = null;
				try {
                    // Every character passes through the cipher stream from EncryptDecryptFactory,
                    // so the file can only be read back through the matching decryption.
                    // OutputStreamWriter uses the platform default charset, UTF-8 on Android,
                    // which agrees with the meta charset in the header.
                    writer = new BufferedWriter(new OutputStreamWriter(EncryptDecryptFactory.create().getCipherOutputStream(new FileOutputStream(file))));

					writeFormStart(writer, moduleName, formatters.dateTimeFormatterLong.print(submitted), alphaColor);
					// Counts every page visited, hidden ones included, so it stays equal to the
					// position in form.getPages(). It is compared with page numbers from the
					// transfer lookups and used to look at the following page.
					int pageCount = 0;

					for (FormPage page : form.getPages()) {
						// if the data for this page if hidden, don't add it to the output
						FormFieldData hiddenData = data.findPageValue(page.getIndex());
						// A hidden page still advances pageCount but writes no markup, no transfer
						// footer, and skips the maxPageNum cutoff check.
						if (hiddenData != null && hiddenData.isHidden()) {
							pageCount++;
							continue;
						}

						writePageStart(writer, page.getCaption());

                        for (FormField field : page.getFields()) {

                            // plain fields are written directly; sections (repeatables and tables)
                            // are loaded from the data store and written row by row
                            if(field.getControlType() != FieldControlType.Repeatable &&
                                    field.getControlType() != FieldControlType.Table) {
                                // Top-level fields read values from their page's own index and
                                // always keep their divider.
                                writeField(context, writer, field, data, page.getIndex(), true,
                                        formatters);
                            }
                            else {
                                    FormFieldData dataSection = data.findFieldValue(page.getIndex(),
                                            field.getIndex());
                                    // The section is written unless a stored section-level value
                                    // exists and is marked hidden; a missing value counts as
                                    // visible.
                                    if (dataSection == null || !dataSection.isHidden()) {
                                        // The row count comes from the data store, keyed by form
                                        // header id, page index and field index. With zero rows no
                                        // section wrapper is written at all.
                                        int count = dataAccess.getSectionFormItemsCount(data.getFormHeaderId(), page.getIndex(),
                                                field.getIndex());

                                        if (count > 0) {
                                            // Builds a one-page form from the section definition,
                                            // so each row can be rendered with the ordinary field
                                            // writer.
                                            Form sectionForm = Form.createFromSection(page.getIndex(), field.getIndex(),
                                                    field.getSection(), form, data);

                                            writeSectionStart(writer, field.getCaption(), false);

                                            // Rows run from 1 to count inclusive, the same numbers
                                            // passed to getSectionFormItem and shown as "i of
                                            // count".
                                            for (int i = 1; i <= count; i++) {
                                                FormData sectionData = dataAccess.getSectionFormItem(data.getFormHeaderId(), page.getIndex(),
                                                        field.getIndex(), i);
                                                // Each row takes the parent's transfer and form
                                                // header id. writeField builds thumbnail paths from
                                                // getFormHeaderId(), so a row without it would look
                                                // in the wrong place.
                                                sectionData.setTransfer(data.getTransfer());
                                                sectionData.setFormHeaderId(data.getFormHeaderId());

                                                // the section form will always have a page containing all of the fields
                                                FormPage sectionPage = sectionForm.getPages().get(0);

                                                writeSectionRowStart(writer, i, count);

                                                int totalFields = sectionPage.getFields().size();
                                                for (int fieldCount = 0; fieldCount < totalFields; fieldCount++) {
                                                    // Row fields are read with page index 1, the section
                                                    // form's only page. Only the last field of the last
                                                    // row drops its divider: with 2 rows of 3 fields,
                                                    // only row 2 field 3 gets false, and writeSectionEnd
                                                    // then adds its own divider.
                                                    writeField(context, writer, sectionPage.getFields().get(fieldCount), sectionData, 1,
                                                            (i != count || fieldCount != totalFields - 1), formatters);
                                                }
                                                writeSectionRowEnd(writer);
                                            }

                                            writeSectionEnd(writer);
                                        }
                                    }

                            }
                        } // end for field

                        // write the transfer status footer for pages at or before the last
                        // received transfer page, when the next page is a transfer page
                        if(transferForm != null) {
                            // Only pages up to the last received transfer page qualify: with a
                            // value of 2, pages at positions 0, 1 and 2 are checked.
                            if (lastReceivedTransferPageNumber > -1 &&
                                    pageCount <= lastReceivedTransferPageNumber) {
                                // see if this page had a reply received
                                TransferSubmission showReplyStatusTransfer =
                                        transferForm.getSubmissionForPage(page.getIndex(), pageCount,
                                                form.getPages());

                                boolean writeTransferStatus = false;
                                // The footer is written only when the page after this one is a
                                // transfer page. The size check keeps get(pageCount + 1) in bounds
                                // on the last page.
                                if((pageCount + 1) < form.getPages().size() && (form.getPages().get(pageCount + 1).isTransferPage())) {
                                    writeTransferStatus = true;
                                }
                                
                                if(writeTransferStatus) {
                                    writeTransferPageFooter(context, writer, formatters, transferForm, showReplyStatusTransfer, data, false);
                                }
                            }
                        }
						// Closes the page-fields and page divs opened by writePageStart.
						writePageEnd(writer);

                        // don't generate pages that are greater than the last page the user saw
                        if(data.isTransfer() && pageCount >= maxPageNum) {
                            // the footer with transfer status info is written after the page loop
                            break;
                        }

						pageCount++;
					} // end for page

                    if(data.isTransfer()) {
                        // Passes null for the reply because the last-page footer reads only
                        // transferForm and data.
                        writeTransferPageFooter(context, writer, formatters, transferForm, null, data, true);
                    }

                    writeFormEnd(writer);
				}
				finally {
					// Closing the outer writer also closes the wrapped cipher and file streams,
					// which completes the encrypted output; this runs even when writing throws.
					if (writer != null) {
						writer.flush();
						writer.close();
					}
				}
                return filename;
			}
		} catch (IOException | GeneralSecurityException | OutOfMemoryError ex) {
            Log.error("Error in generateHTML()", ex);
            CrashReporter.handler.handleNonFatal(ex);
		}
        return null;
	}

	/**
	 * Formats one field's stored value by control type and writes it through the low-level
	 * writeField. Hidden values and fields without usable data write nothing. pageIndex selects
	 * which page's values to read (1 for section rows), and includeDivider is passed straight
	 * through. Scan, audio and image fields read all instance values; the other types read a
	 * single value.
	 */
	private static void writeField(Context context, BufferedWriter writer, FormField field, FormData data,
                                   int pageIndex, boolean includeDivider, Formatters formatters) throws IOException, GeneralSecurityException {
		StringBuilder value = new StringBuilder();

		if(field.getControlType() == FieldControlType.Scan) {
            ArrayList<FormFieldData> data_values = (ArrayList<FormFieldData>) data.findInstanceFieldValues(pageIndex, field.getIndex());
            FormFieldData firstValue;
            // For scans, only the first instance's hidden flag decides whether the whole field is
            // skipped. A null or empty list writes nothing.
            if(data_values != null && data_values.size() > 0 ) {
                firstValue = data_values.get(0);

                // don't write this part of the HTML if the data has been marked as hidden
                if (firstValue.isHidden()) {
					return;
				}
            } else {
                return;
            }

            // An entry limit of exactly 1 writes a single captioned value. Any other limit lists
            // every instance inside a section with captionless entries.
            if(field.getEntryLimit() == 1) { 
                FormFieldScanData scanData = (FormFieldScanData)firstValue.getValue();
                value.append(htmlEncode(scanData.getScanValue()));
                writeField(writer, field.getCaption(), value.toString(), includeDivider, false);
            } else {
                // it's a repeatable, with at least one item. format as a repeatable for HTML
                writeSectionStart(writer, field.getCaption(), true);
                for(int i = 0; i < data_values.size(); i++) {
                    FormFieldData fieldData = data_values.get(i);
                    FormFieldScanData scanData = (FormFieldScanData) fieldData.getValue();
                    if (scanData != null) {
                        value.append(htmlEncode(scanData.getScanValue()));
                        writeField(writer, null, value.toString(), includeDivider, false);
                        // Clears the builder so each entry holds only its own scan value.
                        value.setLength(0);
                     }
                }
                writeSectionEnd(writer);
            }
        } else if(field.getControlType() == FieldControlType.Audio) {
            ArrayList<FormFieldData> fieldDataArray = (ArrayList<FormFieldData>) data.findInstanceFieldValues(pageIndex, field.getIndex());
            if(fieldDataArray != null && fieldDataArray.size() > 0) {
                FormFieldData fieldData = fieldDataArray.get(0);
                // don't write this part of the HTML if the data has been marked as hidden
                if(fieldData.isHidden()) {
                    return;
                }
                FormFieldBinaryData fieldBinaryData = (FormFieldBinaryData)fieldData.getValue();
                // Splits whole seconds into minutes and a remainder: 125 seconds prints as Audio
                // duration 02:05.
                int minutes = fieldBinaryData.getDurationSeconds() / 60;
                int seconds = fieldBinaryData.getDurationSeconds() % 60;
                value.append(String.format(Locale.US,"Audio duration %02d:%02d", minutes, seconds));
                writeField(writer, field.getCaption(), value.toString(), includeDivider, false);
            }
        } else if(field.getControlType() == FieldControlType.Camera ||
                        field.getControlType() == FieldControlType.Signature ||
                        field.getControlType() == FieldControlType.Drawing) {
            // fetch non-hidden FormFieldBinaryData entries
            ArrayList<FormFieldData> fieldDataArray = (ArrayList<FormFieldData>) data.findInstanceFieldValues(pageIndex, field.getIndex());

            if(fieldDataArray != null && fieldDataArray.size() > 0) {
                StringBuilder imageElements = new StringBuilder();
                FormFieldBinaryData fieldData = null;
                FormFieldData formFieldData = null;
                // Tracks whether any instance gave an image. If every instance is hidden, has no
                // id or has no thumbnail, the field writes nothing, not even its caption.
                boolean haveImage = false;

                for(int i = 0; i < fieldDataArray.size(); i++) {
                    formFieldData = fieldDataArray.get(i);
                    // Unlike scan and audio, hidden image instances are skipped one at a time
                    // instead of hiding the whole field.
                    if(formFieldData == null || formFieldData.isHidden()) {
                        continue;
                    }

                    fieldData = (FormFieldBinaryData) formFieldData.getValue();

                    // don't add anything if binary data doesn't have an ID
                    if(fieldData == null || TextUtils.isEmpty(fieldData.getId())) {
                        continue;
                    }

                    // we have data
                    String thumbnailPath = Utilities.getThumbnailPath(context,
                            String.valueOf(data.getFormHeaderId()), fieldData.getId(), false, true);

                    if (encryptDecrypt == null) {
                        encryptDecrypt = EncryptDecryptFactory.create();
                    }
                    // The code treats a null buffer as no thumbnail for this instance.
                    byte[] imageBuffer = encryptDecrypt.readEncryptedFileAsByteArray(thumbnailPath);

                    int imageHeight;
                    int imageWidth;

                    if(imageBuffer != null) {
                        // we have an image, grab it's dimensions now
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inJustDecodeBounds reads only the dimensions without allocating pixels;
                        // the original bytes are embedded unchanged below.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length, options);
                        imageHeight = options.outHeight;
                        imageWidth = options.outWidth;
                    } else if(data.isTransfer()) {
                        // Transfer submissions get a placeholder drawable, compressed to JPEG at
                        // quality 50, so the image slot still appears. The bitmap is recycled once
                        // its size and bytes have been taken.
                        Bitmap bm = Utilities.getBitmapFromVectorDrawable(context, R.drawable.ic_missing_image_blue_50w, true);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bm.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                        imageHeight = bm.getHeight();
                        imageWidth = bm.getWidth();
                        bm.recycle();
                        imageBuffer = stream.toByteArray();
                    }
                    else {
                        // no thumbnail for this guy, just move on to the next thumbnail, if any
                        continue;
                    }

                    haveImage = true;

                    // Embeds the bytes inline as a data URI, so the HTML file needs no separate
                    // image files; the src declares image/jpeg for both thumbnails and the
                    // placeholder.
                    String imageEncoded = Base64.encodeToString(imageBuffer, Base64.DEFAULT);
                    imageElements.append("<div id='image'>");
                    imageElements.append("<img ");
                    imageElements.append("height='").append(imageHeight / IMAGE_SCALE).append("' ");
                    imageElements.append("width='").append(imageWidth / IMAGE_SCALE).append("' ");
                    imageElements.append("src='data:image/jpeg;base64,").append(imageEncoded).append("'>");

                    // Notes are HTML-encoded and placed under their own image inside the same div.
                    if(!TextUtils.isEmpty(fieldData.getNotes())){
                        imageElements.append("<br clear=both>" + htmlEncode(fieldData.getNotes()));
                    }
                    imageElements.append("</div><br clear=both>");
                } // end for

                if(haveImage) {
                    writeField(writer, field.getCaption(), imageElements.toString(), includeDivider, false);
                }
            } // end if(...size() > 0)
        }
        else {
            String resultString = "";
            FormFieldData fieldData = data.findFieldValue(pageIndex, field.getIndex());

			if (fieldData != null && !fieldData.isHidden()) {
				// Labels are written even with no value, because their caption is the content. Any
				// other type with neither a single value nor a multi-value is skipped.
				if (field.getControlType() != FieldControlType.Label &&
						fieldData.getValue() == null && fieldData.getValues() == null) {
					// don't bother adding fields if there's no data for them
					return; // need to return, not continue since this is not a repeatable
				}

				switch (field.getControlType()) {

					case Phone:
						String phone = (fieldData != null ? String.valueOf(fieldData.getValue()) : null);
						if (phone == null) {
							return; // need to return, not continue since this is not a repeatable
						}

						// US numbers go through PhoneNumberUtils.formatNumber, and International
						// numbers stay as stored. A format matching neither case appends nothing,
						// leaving only the caption.
						switch (field.getPhoneFormat()) {
							case US:
								value.append(htmlEncode(PhoneNumberUtils.formatNumber(phone)));
								break;
							case International:
								value.append(htmlEncode(phone));
								break;
						}
						break;

					case DateTime:
						String displayDate = "";
						String dateValue = String.valueOf(fieldData.getValue());
						DateTimeFormatter dateFormatter = null;
						DateTime dateTime;

						// Picks the display formatter from the field's format; the parsers below
						// only turn the stored text into an instant.
						switch (field.getDateTimeFormat()) {
							case Date:
								dateFormatter = formatters.dateFormatter;
								break;

							case Time:
								dateFormatter = formatters.timeFormatter;
								break;

							case DateTime:
								dateFormatter = formatters.dateTimeFormatter;
								break;
						}

						// this shouldn't be possible
						if (dateFormatter == null)
							return;

                        // Parsing tries three layouts in order: local yyyy-MM-dd'T'HH:mm:ss, then
                        // ISO with an offset and no millis, then bare 24-hour HH:mm:ss. If all
                        // three fail, the raw text is encoded and shown as it is.
                        try {
                            dateTime = formatters.dateTimeFormatterISONoTz.parseDateTime(dateValue);
                        }
                        catch (IllegalArgumentException ex) {
                            try {
                                dateTime = formatters.dateTimeFormatterISO.parseDateTime(dateValue);
                            }
                            catch (IllegalArgumentException ex2) {
                                try {
                                    dateTime = formatters.timeFormatter24.parseDateTime(dateValue);
                                }
                                catch (IllegalArgumentException ex3) {
                                    value.append(htmlEncode(dateValue));
                                    // This break leaves the outer switch case, skipping the
                                    // formatting below.
                                    break;
                                }
                            }
                        }

                        // Reprints the parsed instant with the chosen display formatter. A value
                        // parsed from time only carries the parser's default day, which shows up
                        // only if the chosen format includes a date.
                        displayDate = dateFormatter.print(dateTime.getMillis());
                        value.append(displayDate);
                        break;

					case Label:
						break;

					case RadioButton:
						// Shows one checked, read-only radio with the lookup text for the stored
						// key, or the raw value when the field has no lookup map; onclick and
						// onkeydown return false so it can't toggle.
						value.append(String.format("<input type=radio onclick=\"return " +
										"false;\" onkeydown=\"return false;\" CHECKED> %s<br>",
								htmlEncode(fieldData.getValue() != null ? (field.getLookupValues() != null ? field.getLookupValues().get(fieldData.getValue().toString()) : (fieldData.getValue() != null ? fieldData.getValue().toString() : "")) : "")));
						break;

					case CheckBox:
						// Writes one checked, read-only checkbox per selected value; a selection
						// missing from the lookup map falls back to its own text.
						for (Object selected : fieldData.getValues()) {
							value.append(String.format("<input type=checkbox onclick=\"return false;\" onkeydown=\"return false;\" CHECKED> %s<br>",htmlEncode(selected != null ? (field.getLookupValues() != null && field.getLookupValues().get(selected) != null ? field.getLookupValues().get(selected) : selected.toString()) : "")));
						}
						break;

                    case DynamicDropDown:
                        if (fieldData.getValue() != null) {
                            // Looks up by the stored object itself, so its type has to match the
                            // map's keys; StaticDropDown below looks up by toString() instead.
                            resultString = field.getLookupValues() != null ?
                                    field.getLookupValues().get(fieldData.getValue()) :
                                    (fieldData.getValue() != null ?
                                            fieldData.getValue().toString() : "");
                            value.append(htmlEncode(resultString));
                        }
                        break;

					case StaticDropDown:
						if (fieldData.getValue() != null) {
							resultString = (field.getLookupValues() != null ?
									field.getLookupValues().get(fieldData.getValue()
											.toString()) : (fieldData.getValue() != null ?
									fieldData.getValue().toString() : ""));
							value.append(htmlEncode(resultString));
						}
						break;

					case Email:
						// emails can be multivalue
						if (fieldData.getValues() != null) {
							for (Object email : fieldData.getValues()) {
								value.append(htmlEncode((String) email));
								value.append("; ");
							}
						}
						else if (fieldData.getValue() != null) {
							value.append(htmlEncode((String) fieldData.getValue()));
						}
						break;

					case Number:
						resultString = String.valueOf(fieldData.getValue());
						switch (field.getDataType()) {
							case Currency:
								// Currency text comes from CustomCurrencyField.formatCurrency and
								// is appended as returned; other number types show String.valueOf
								// of the stored value, encoded.
								resultString = CustomCurrencyField.formatCurrency(fieldData.getValue(), field, null);
								value.append(resultString);
								break;

							default:
								value.append(htmlEncode(resultString));
								break;
						}
						break;

					default:
						if (fieldData != null) {
							value.append(htmlEncode((String) fieldData.getValue()));
						}
						break;
				}

				// Labels pass linkify true, so their caption goes through Utilities.linkifyString.
				// Their value stays empty, so only the caption div is written.
				writeField(writer, field.getCaption(), value.toString(), includeDivider,
						(field.getControlType() == FieldControlType.Label));
			}
		}
	}

	/**
	 * Null passes through as null; anything else is encoded through its toString(), so lookup keys
	 * and numbers can be passed in directly.
	 */
	private static String htmlEncode(Object text) {
		return text == null ? null : TextUtils.htmlEncode(text.toString());
	}

	/**
	 * Wraps one caption and value pair in a field div. A null label leaves out the caption div
	 * (used for scan entries), and an empty or null value leaves out the value div. The value is
	 * written unescaped, so callers pass encoded text or deliberate markup such as image elements.
	 */
	private static void writeField(BufferedWriter writer, String label, String value, boolean includeDivider, boolean linkify) throws IOException {
		String caption = linkify ? Utilities.linkifyString(label) : label;
		writer.append("<div id='field'>");
		if (label != null) {
			writer.append(String.format("<div class='field caption'>%s</div>", caption));
		}
		if (!TextUtils.isEmpty(value)) {
			writer.append(String.format("<div class='field value'>%s</div>", value));
		}
		if (includeDivider) {
			writer.append("<hr class='field-divider'>");
		}
		writer.append("</div>");
	}


	/**
	 * Closes the body and html tags opened by writeFormStart.
	 */
	private static void writeFormEnd(BufferedWriter writer) throws IOException
	{
		writer.append("</body></html>");
	}

	/**
	 * Writes the head with the stylesheet, then opens the body with the module name and timestamp.
	 * The accent color is used only for the page divider. Collapsing works in CSS alone: each
	 * header has a transparent checkbox over its label, and checking it hides the sibling rows or
	 * fields and switches the label marker from - to +.
	 */
	private static void writeFormStart(BufferedWriter writer, String moduleName, String date, String color) throws IOException
	{
		writer.append(
			"<html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><style type=\"text/css\">body {" +
				"\tfont-family:Helvetica;" +
				"\tfont-size:12pt;" +
				"\twidth:100%;" +
				"\tmargin:0;" +
				"\tpadding:0;" +
				"}" +
				".module-name {" +
				"\tcolor:#58595b;" +
				"\tpadding-left:4px;" +
				"\tfont-size:28px;" +
				"}" +
				".timestamp {" +
				"\tcolor:darkgray;" +
				"\tpadding-left:4px;" +
				"\tfont-size:14px;" +
				"\tpadding-bottom:8px;" +
				"}" +
				"hr {" +
				"\tborder:0;" +
				"\twidth:98%;" +
				"}" +
				"hr.page-divider {" +
				"\tbackground-color: " + color + ";" +
				"\theight: 3px;" +
				"}" +
				"hr.field-divider {" +
				"\tbackground-color: #939598;" +
				"\theight: 1px;" +
				"}" +
				".field {" +
				"\tpadding:4px 4px 4px 4px;" +
				"\tmargin:4px 4px 4px 4px;" +
				"\tmargin-bottom:4px;" +
				"\tcolor:#58595b;" +
				"\tfont-size:16px;" +
				"}" +
				".caption {" +
				"\tbackground-color:lightgray;" +
				"}" +
				".value {" +
				"\tbackground-color:white;" +
				"}" +
				".transfer {" +
				"\tpadding:0px 0px 0px 0px;" +
				"\tmargin:0px 0px 2px 8px;" +
				"\tcolor:#58595b;" +
				"\tfont-size:16px;" +
				"\tbackground-color:white;" +
				"}" +
				".transfer-bottom{" +
				"\tpadding:0px 0px 0px 0px;" +
				"\tmargin:0px 0px 8px 8px;" +
				"\tcolor:#58595b;" +
				"\tfont-size:16px;" +
				"\tbackground-color:white;" +
				"}" +
				".space-top {" +
				"\theight:15px;" +
				"\tmargin-top: 0px;" +
				"}" +
				".space-bottom {" +
				"\theight:15px;" +
				"\tmargin-bottom: 9px;" +
				"}" +
				".page-header {" +
				"\tpadding:0px 4px;" +
				"\tmargin-left:4px;" +
				"\tmargin-right:4px;" +
				"\ttext-align:left;" +
				"\tfont-size:16px;" +
				"\tbackground-color:lightgray;" +
				"\tcolor:#58595b;" +
				"\tdisplay: block;" +
				"}" +
				".repeatable-header {" +
				"\tfont-size: 16px;" +
				"\tpadding: 0px 4px;" +
				"\tmargin-left:4px;" +
				"\tmargin-right:4px;" +
				"\tbackground-color: #58595B;" +
				"\tcolor: white;" +
				"\tdisplay: block;" +
				"}" +
				".row-header {" +
				"\tfont-size: 16px;" +
				"\tpadding:0px 4px;" +
				"\tmargin-left:4px;" +
				"\tmargin-right:4px;" +
				"\tbackground-color: #939598;" +
				"\tcolor: white;" +
				"\tdisplay: block;" +
				"}" +
				".repeatable-rows, .row-fields, .page-fields {" +
				"\tdisplay: inline;" +
				"\tword-wrap: break-word;" +
				"}" +
				".repeatable-checkbox:checked ~ .repeatable-rows {" +
				"\tdisplay: none;" +
				"}" +
				".row-checkbox:checked ~ .row-fields {" +
				"\tdisplay: none;" +
				"}" +
				".page-checkbox:checked ~ .page-fields {" +
				"\tdisplay: none;" +
				"}" +
				".css-checkbox {" +
				"\tposition: absolute;" +
				"\tmargin:-15px 4px 4px 4px;" +
				"\twidth:48px;" +
				"\theight:48px;" +
				"\topacity: 0;" +
				"}" +
				".label::before {" +
				"\tfont-family: Consolas, monaco, monospace;" +
				"\tfont-weight: bold;" +
				"\tfont-size: 12px;" +
				"\twidth:12px;" +
				"\tcontent: '-';" +
				"\tmargin-right: 8px;" +
				"\tbackground: white;" +
				"\tborder-radius: 50%;" +
				"\tpadding: 0px 4px;" +
				"}" +
				".css-checkbox:checked ~ .label::before {" +
				"\tcontent: '+';" +
				"}" +
				".repeatable-header::before {" +
				"\tcolor:#58595B;" +
				"}" +
				".row-header::before {" +
				"\tcolor:#939598;" +
				"}" +
				".page-header::before {" +
				"\tcolor:lightgray;" +
				"}" +
				"</style>" +
				"</head><body>" +
				"<div class='module-name'>" + moduleName + "</div>" +
				"<div class='timestamp'>" + date + "</div>");
	}

	private static void writePageEnd(BufferedWriter writer) throws IOException
	{
		writer.append("</div></div>");
	}

    /**
     * Opens the page and page-fields divs, which writePageEnd closes. The page checkbox starts
     * unchecked, so page fields start expanded.
     */
    private static void writePageStart(BufferedWriter writer, String caption) throws IOException {
        writer.append("<div id='page'>")
                .append("<div class='page-header space-top'></div>")
                .append("<input type='checkbox' class='page-checkbox css-checkbox'>")
                .append(String.format("<label class='label page-header'>%s</label>", caption))
                .append("<div class='page-header space-bottom'></div>")
                .append("<hr class='page-divider'>")
                .append("<div class='page-fields'>");
    }

	/**
	 * Closes repeatable-rows, adds a divider, then closes the outer field div opened by
	 * writeSectionStart.
	 */
	private static void writeSectionEnd(BufferedWriter writer) throws IOException
	{
		writer.append("</div><hr class='field-divider'></div>");
	}
	/**
	 * Closes the row-fields and row divs opened by writeSectionRowStart.
	 */
	private static void writeSectionRowEnd(BufferedWriter writer) throws IOException
	{
		writer.append("</div></div>");
	}

	/**
	 * Row 2 of 3 becomes div row-2 labelled "2 of 3". The row checkbox starts checked, which the
	 * stylesheet uses to hide row-fields, so each row starts collapsed under its header.
	 */
	private static void writeSectionRowStart(BufferedWriter writer, int currentRow, int rows) throws IOException
	{
		writer.append(String.format(Locale.US, "<div id='row-%d'>", currentRow))
				.append("<div class='row-header space-top'></div>")
				.append("<input type='checkbox' class='row-checkbox css-checkbox' checked>")
				.append(String.format(Locale.US, "<label class='label row-header'>%d of %d</label>", currentRow, rows))
				.append("<div class='row-header space-bottom'></div>")
				.append("<div class='row-fields'>");

	}

	/**
	 * Opens the outer field div and the repeatable-rows div, both closed by writeSectionEnd. With
	 * repeatable true the checkbox starts checked, so scan lists start collapsed, while table and
	 * repeatable sections start expanded.
	 */
	private static void writeSectionStart(BufferedWriter writer, String caption, boolean repeatable) throws IOException
	{
		writer.append("<div id='field' class='repeatable'>")
				.append("<div class='repeatable-header space-top'></div>");
		if(repeatable) {
			writer.append("<input type='checkbox' class='repeatable-checkbox css-checkbox' checked>");
		} else {
			writer.append("<input type='checkbox' class='repeatable-checkbox css-checkbox'>");
		}
		writer.append(String.format("<label class='label repeatable-header'>%s</label>", caption))
				.append("<div class='repeatable-header space-bottom'></div>")
				.append("<div class='repeatable-rows'>");
	}

    /**
     * With lastPage false it shows the reply's status label and submitted time, so replyReceived
     * must not be null. With lastPage true it ignores replyReceived and shows the action label and
     * the form's submitted time, plus the notes heading and transfer notes when the transfer was
     * declined or cancelled.
     */
    private static void writeTransferPageFooter(Context context, BufferedWriter writer,
                                                Formatters formatters, TransferForm transferForm,
                                                TransferSubmission replyReceived, FormData data,
                                                boolean lastPage) throws IOException
    {
        writer.append("<div id='transferPageFooter'>");

        if(!lastPage) {
            writer
                    .append(String.format("<div class='transfer'>%s</div>",
                            replyReceived.getTransferStatusLabel(context)))
                    .append(String.format("<div class='transfer-bottom'>%s</div>",
                            formatters.dateTimeFormatterLong.print(replyReceived.getSubmitted())));
        } else {
            // action label and whether the transfer was declined or cancelled
            TransferExtraInfo transferInfo = TransferExtraInfo.create(context, transferForm, data);

            writer
                .append(String.format("<div class='transfer'>%s</div>",
                        transferInfo.getActionLabel()))
                .append(String.format("<div class='transfer-bottom'>%s</div>",
                        formatters.dateTimeFormatterLong.print(data.getSubmitted().getTime())));

            if(transferInfo.getDeclineOrCancel()) {
                writer
                    .append(String.format("<div class='transfer'>%s</div>", context.getResources().getString(R.string.notes)))
                    .append(String.format("<div class='transfer'>%s</div>", htmlEncode(data.getTransfer().getNotes())));
            }
        }
        writer.append("</div>");
    }

    /**
     * Holds the display formatters from DateTimeFormatHelper for the given context and the
     * fixed-pattern parsers for stored date strings; one instance is built per generateHTML call.
     */
    private static class Formatters {
		private DateTimeFormatter dateFormatter;
		private DateTimeFormatter dateTimeFormatter;
		private DateTimeFormatter dateTimeFormatterLong;
		private DateTimeFormatter dateTimeFormatterISO;
		private DateTimeFormatter dateTimeFormatterISONoTz;
		private DateTimeFormatter timeFormatter;
		private DateTimeFormatter timeFormatter24;

		Formatters(Context context)
		{
			dateTimeFormatterLong = DateTimeFormatHelper.INSTANCE.getFullDateShortTimeFormatter(context);
			// Fixed patterns parse stored values whatever the display settings; writeField sets
			// the order in which they are tried.
			dateTimeFormatterISONoTz = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
			dateTimeFormatterISO = ISODateTimeFormat.dateTimeNoMillis();
			dateFormatter = DateTimeFormatHelper.INSTANCE.getShortDateFormatter(context);
			dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getShortDateTimeFormatter(context);
			timeFormatter24 = DateTimeFormat.forPattern("HH:mm:ss");
			timeFormatter = DateTimeFormatHelper.INSTANCE.getShortTimeFormatter(context);
		}
	}
}
