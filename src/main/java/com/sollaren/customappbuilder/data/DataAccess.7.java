package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.os.Build;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.BinaryUrlRequest;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormExtraInfo;
import com.sollaren.customappbuilder.models.LocationData;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.OrderBinaryUrlRequest;
import com.sollaren.customappbuilder.models.OrderExtraInfo;
import com.sollaren.customappbuilder.models.OrderFormData;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderJobStatusFormUpdateData;
import com.sollaren.customappbuilder.models.OrderJobStatusUpdate;
import com.sollaren.customappbuilder.models.OrderJobStatusUpdateData;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TransferExtraInfo;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.transport.TransportJob;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.HTMLGenerator;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataAccess implements IDataAccess {

    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);

    private Database userDatabase;
    private TransportTable transportTable;
    private SubmissionHistoryTable submissionHistoryTable;
    private OrderDefinitionsTable orderDefinitionsTable;
    private OrderJobsTable orderJobsTable;
    private MessagesTable messagesTable;

    @Override
    public long submitFormData(Context context, com.sollaren.customappbuilder.models.Module module, Form form,
                               FormData formData) {
        // Transfers are keyed by their form status id and all other forms by their form header id.
        // This entityId becomes the relatedId of every transport row and the key of the history
        // entry. Lookups of saved data and media still use the form header id.
        long formHeaderId = formData.isTransfer() ? formData.getFormStatusId() : formData.getFormHeaderId();
        String moduleOrWorkflowName = module.getName();

        TransferForm transferForm = null;

        if (formData.isTransfer()) {
            transferForm = getTransferForm(formData.getFormHeaderId(), true);

            if (transferForm != null) {
                // Transfer forms are submitted under the workflow name
                moduleOrWorkflowName = transferForm.getName();
            }

            // Declined or cancelled transfers skip this step. For other transfers, values from the
            // next visible transfer point page onward are cleared before the HTML and JSON are
            // built. A result of -1 means there is no such page, and nothing is cleared.
            if (!formData.isTransferDeclineOrCancel()) {
                int nextVisibleTransferPointPageNumber =
                        TransferForm.getNextVisibleTransferPointPageNumber(form, formData, transferForm);
                if (nextVisibleTransferPointPageNumber != -1) {
                    formData.clearFieldValues(nextVisibleTransferPointPageNumber, form.getPages());
                }
            }
        }

        Log.debug("Submit form: name={}, formHeaderId={}, formStatusId={}, isTransfer={}, entityId={}",
                moduleOrWorkflowName, formData.getFormHeaderId(), formData.getFormStatusId(), formData.isTransfer(), formHeaderId);

        // Copy any section form items to the FormData object.
        copySectionFormItems(form, formData);

        String html = null;
        // Driver punch and driver helper punch modules get no HTML. Their history entry also
        // stores no form JSON.
        if (formData != null && !module.usesDriverPunch() && !module.usesDriverHelperPunch()) {
            html = HTMLGenerator.generateHTML(context, moduleOrWorkflowName, formData.getSubmitted().getTime(),
                    form, formData, transferForm, formHeaderId);
        }

        // Clear form data after HTML generation.
        if (formData.isTransferDeclineOrCancel()) {
            // Delete field values for the decline or cancel action.
            formData.removeFieldValues();
            // Delete media stored for the form.
            Utilities.deleteFolder(context, String.valueOf(formData.getFormHeaderId()));
        }

        // Type 1 is audio and type 0 is image. The same code is passed as resourceToHandle on the
        // URL request and to binaryDataTypeToWaitMask, so the three must stay in step.
        final List<String> audioGtids = formData.getBinaryIds(1);
        final List<String> imageGtids = formData.getBinaryIds(0);
        // One timestamp is shared by every transport row and the history entry of this submission.
        final long submitted = System.currentTimeMillis();
        Log.debug("Form audio: {} - images: {}", audioGtids.size(), imageGtids.size());
        // Uploads and URL requests wait on nothing. This value is also the starting point for the
        // form data's wait mask.
        final long startSearchForUploadsTime = 0;
        String callerId = formData.isTransfer() ? String.valueOf(formData.getFormHeaderId()) : null;

        final long transportJobId;
        // The upload rows, URL requests, form data row, history entry and the removal of the draft
        // are written in one transaction. If any step throws, setTransactionSuccessful is skipped,
        // and endTransaction still runs from finally.
        userDatabase.get().beginTransaction();
        try {
            // Audio files must be uploaded first, and then their urls acquired
            // before adding the form data. The form data should wait until these
            // urls are ready. Likewise all the images must be uploaded first and
            // then their urls.
            long startSearchForFormDataTime = startSearchForUploadsTime;

            if (audioGtids.size() > 0) {
                for (String id : audioGtids) {
                    transportTable.submitFile("Audio", formData.getCompanyModuleId(), formHeaderId, id,
                            1,
                            0,
                            submitted, callerId, 1);
                }
                BinaryUrlRequest req = new BinaryUrlRequest();
                req.setFormHeaderId(formData.getFormHeaderId());
                req.setCreated(new DateTime(formData.getCreated()));
                req.setIds(audioGtids);
                transportTable.submitData("Audio URL Req", formData.getCompanyModuleId(), formHeaderId, req.toJson(), //data
                        2,
                        2,
                        submitted,
                        null,
                        1,
                        startSearchForUploadsTime);
                // The masks are ORed, so a form with both audio and images waits for both URL
                // requests before it is sent.
                startSearchForFormDataTime = startSearchForFormDataTime | binaryDataTypeToWaitMask(1);
            }

            if (imageGtids.size() > 0) {
                for (String id : imageGtids) {
                    transportTable.submitFile("Image", formData.getCompanyModuleId(), formHeaderId, id,
                            1,
                            0,
                            submitted, callerId, 0);
                }
                BinaryUrlRequest req = new BinaryUrlRequest();
                req.setFormHeaderId(formData.getFormHeaderId());
                req.setCreated(new DateTime(formData.getCreated()));
                req.setIds(imageGtids);
                transportTable.submitData("Image URL Req", formData.getCompanyModuleId(), formHeaderId, req.toJson(), //data
                        2,
                        2,
                        submitted,
                        null,
                        0,
                        startSearchForUploadsTime);
                startSearchForFormDataTime = startSearchForFormDataTime | binaryDataTypeToWaitMask(0);
            }

            // Drop positions that are at zero latitude and longitude.
            if (formData.getCreatedAt() != null &&
                    Utilities.isZeroLatLon(formData.getCreatedAt().getLatitude(), formData.getCreatedAt().getLongitude())) {
                formData.setCreatedAt(null);
            }

            if (formData.getSubmittedAt() != null &&
                    Utilities.isZeroLatLon(formData.getSubmittedAt().getLatitude(), formData.getSubmittedAt().getLongitude())) {
                formData.setSubmittedAt(null);
            }

            // The JSON is built only after the zero positions are dropped and the decline or
            // cancel values are cleared, so the payload reflects both.
            final String formJson = formData.toJson(false);
            transportJobId =
                    transportTable.submitData(moduleOrWorkflowName, //type = module name or workflow name
                            formData.getCompanyModuleId(), //companyModuleId
                            formHeaderId, //relatedId
                            formJson, //data
                            0,
                            (audioGtids.size() > 0 || imageGtids.size() > 0) ? 0 : 2,
                            submitted,
                            callerId,
                            -1, //resourceToHandle
                            startSearchForFormDataTime //resourcesToWaitFor
                    );
            // Record the submission in the history
            submissionHistoryTable.saveData(formHeaderId, formData.getCompanyModuleId(), moduleOrWorkflowName,
                    (module.usesDriverPunch() || module.usesDriverHelperPunch()) ? null : formJson,
                    html,
                    "Pending",
                    submitted,
                    formData.isTransfer() ? ModuleType.FormRouting : ModuleType.Form,
                    formData.isTransfer() ?
                            TransferExtraInfo.create(context, transferForm, formData) :
                            FormExtraInfo.fromForm(formData));
            // The saved draft, the section form items and the transfer form are removed inside the
            // transaction. If the submission fails, the draft is kept.
            deleteSavedFormData(context, formData.getFormHeaderId(), false);
            // Support for section forms. Delete temporary section form item data.
            deleteSectionFormItems(formData.getFormHeaderId());
            if (formData.isTransfer()) {
                markTransferFormDeleted(formData.getFormHeaderId());
            }
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
        // The transport job starts only after the transaction has ended, so it never picks up a
        // half-written batch of rows.
        JobMgr.getInstance().startTransportJob();
        // Returns the id of the form data row, not of the upload or URL request rows.
        return transportJobId;
    }

    @Override
    public void submitLegacyTimekeepingEvents(Context context, long statusId, TimekeepingModuleDefinition moduleDefinition) {
        Log.debug("Submit legacy timekeeping events - sessiond ID: {}", statusId);
        TimekeepingSession session = getTimekeepingSession(statusId, true, false);
        // All events are submitted in one transaction.
        userDatabase.get().beginTransaction();
        try {
            // Only legacy events are submitted. Root start events carry the start form of their
            // status definition and their form data. All other events are sent without a form.
            for (TimekeepingEvent event : session.getTimekeepingEvents()) {
                if (event.isLegacyEvent()) {
                    if (event.isRoot() && event.isStart()) {
                        submitTimekeepingEvent(context, event,
                                moduleDefinition.findStatusDefinitionByStatusId(event.getStatusId())
                                        .getStartForm(), event.getFormData());
                    } else {
                        submitTimekeepingEvent(context, event, null, null);
                    }
                }
            }
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void submitLocationData(ArrayList<LocationData> locationDataList) {
        StringBuilder sb = new StringBuilder();
        for (LocationData locationData : locationDataList) {
            sb.append(locationData.toDebugSafeString());
        }
        Log.debug("String Submit location: {}", sb);

        final String locationDataListJson = BaseModel.getGson().toJson(locationDataList, locationDataList.getClass());
        final long submitted = System.currentTimeMillis();

        // Location data is not tied to a module or an entity, so both ids are 0. No transaction is
        // opened for this single row.
        transportTable.submitData("Location", //type
                0, //companyModuleId
                0, //relatedId
                locationDataListJson, //data
                10,
                2,
                submitted,
                null,
                -1, //resourceToHandle
                0); //resourcesToWaitFor

        // On SDK N and above the job thread runs directly. Older versions go through JobMgr.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            TransportJob.getInstance().runJobThread();
        } else {
            JobMgr.getInstance().startTransportJob();
        }
    }

    @Override
    public void submitMessage(Message message) {
        List<Message> messages = new ArrayList<>();
        messages.add(message);
        submitMessages(messages);
    }

    @Override
    public void submitMessages(List<Message> messages) {
        Log.debug("submitMessages(): {}", messages.size());
        userDatabase.get().beginTransaction();
        try {
            for (Message message : messages) {
                // An id of -1 marks a message not yet stored. It gets a new entity id before being
                // saved and serialized.
                if (message.getMessageId() == -1) {
                    message.setMessageId(getNewEntityId());
                }
                message.setMessageType(MessageType.Sent);
                message.setStatus("Pending");
                message.setError(null);
                // Full recipient details are logged only on internal builds.
                if (BuildConfigUtils.isCabInternal()) {
                    Log.debug("submitMessages(): messageId: {} to: {}", message.getMessageId(),
                            message.getRecipients().toDebugString(true));
                } else {
                    Log.debug("submitMessages(): messageId: {} to: {}", message.getMessageId(),
                            message.getRecipients().toDebugString(false));
                }
                // Each message is saved locally as Sent and Pending, with its error cleared,
                // before the transport row is written, so the local list shows it pending.
                messagesTable.save(message);
            }
            // All messages go out in a single transport row, keyed by the first message's id. An
            // empty list throws IndexOutOfBoundsException here, inside the transaction.
            transportTable.submitData("Message", //type
                    0, //companyModuleId
                    messages.get(0).getMessageId(), //relatedId
                    BaseModel.getGson().toJson(messages), //data
                    4,
                    2,
                    System.currentTimeMillis(), //submitted,
                    null,
                    -1, //resourceToHandle
                    0);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
        JobMgr.getInstance().startTransportJob();
    }

    @Override
    public OrderJob submitOrderJobStatusFormUpdate(Context context, long orderJobId, int statusIndex,
                                                   Form form, FormData formData) {
        Log.debug("submitOrderJobStatusFormUpdate(): orderJobId: {} statusIndex: {}", orderJobId, statusIndex);
        OrderJob orderJob = getOrderJob(orderJobId);

        OrderStatus status = null;
        List<OrderStatus> statuses = orderDefinitionsTable.getOrderStatusList(orderJob.getOrderDefinitionId());
        // The first status with a matching index wins. If none matches, IllegalArgumentException
        // is thrown before anything is written.
        for (OrderStatus s : statuses) {
            if (s.getIndex() == statusIndex) {
                status = s;
                break;
            }
        }

        if (status == null) {
            throw new IllegalArgumentException("Could not find order status for index " + statusIndex);
        }

        orderJob.setStatus(status.getIndex());
        orderJob.setStatusLabel(status.getLabel());

        OrderJobStatusFormUpdateData orderJobStatusFormUpdateData = new OrderJobStatusFormUpdateData();
        orderJobStatusFormUpdateData.setOrderId(orderJob.getOrderId());
        orderJobStatusFormUpdateData.setOrderJobId(orderJobId);
        // The previous status id, index and start time are sent only when the job has a last
        // status update. The start time is converted to UTC.
        if (orderJob.getLastStatusUpdate() != null) {
            orderJobStatusFormUpdateData.setOrderJobStatusId(orderJob.getLastStatusUpdate().getOrderJobStatusId());
            orderJobStatusFormUpdateData.setStatusIndex(orderJob.getLastStatusUpdate().getStatus());
            orderJobStatusFormUpdateData.setStatusStartUTC(orderJob.getLastStatusUpdate().getStartTime().withZone(DateTimeZone.UTC));
        }

        OrderFormData orderFormData = new OrderFormData(formData.getFieldValues());
        orderJobStatusFormUpdateData.setStatusFormData(orderFormData);

        // One entity id is shared by the uploads, the url requests and the status form update.
        final long entityId = getNewEntityId();
        final long startSearchForUploadsTime = 0;

        // Copy any section form items to the FormData object.
        copySectionFormItems(form, formData);

        // For example, "Status" + " " + "Form" gives "Status Form". The title is used for the HTML
        // and the history entry.
        String formTitle = context.getResources().getString(R.string.status) + " " + context.getResources().getString(R.string.form);
        final long currentMillis = System.currentTimeMillis();
        // The HTML is generated before the transaction and stamped with currentMillis, the same
        // time used for the transport rows.
        String html = HTMLGenerator.generateHTML(context, formTitle, currentMillis, form, formData, null, entityId);

        List<String> audioGtids = formData.getBinaryIds(1);
        List<String> imageGtids = formData.getBinaryIds(0);

        userDatabase.get().beginTransaction();
        try {
            // Audio files must be uploaded first, and then their urls acquired
            // before adding the form data. The form data should wait until these
            // urls are ready. Likewise all the images must be uploaded first and
            // then their urls.
            long startSearchForFormDataTime = startSearchForUploadsTime;

            if (audioGtids.size() > 0) {
                for (String gtid : audioGtids) {
                    transportTable.submitFile("Order Job Audio", 0, entityId, gtid,
                            25,
                            0,
                            currentMillis, String.valueOf(orderJobId), 1);
                }

                OrderBinaryUrlRequest statusFormAttachmentReq = new OrderBinaryUrlRequest();
                statusFormAttachmentReq.setOrderId(orderJob.getOrderId());
                statusFormAttachmentReq.setOrderJobId(orderJobId);
                // The order's creation date in UTC is used when it is known, and it is also sent
                // as orderCreated. Otherwise the current time in UTC is used, and orderCreated is
                // left unset.
                DateTime created;
                if (orderJob.getCreatedDate() != null) {
                    statusFormAttachmentReq.setOrderCreated(orderJob.getCreatedDate().withZone(DateTimeZone.UTC));
                    created = statusFormAttachmentReq.getOrderCreated();
                } else {
                    created = new DateTime(currentMillis).withZone(DateTimeZone.UTC);
                }
                statusFormAttachmentReq.setCreated(created);
                statusFormAttachmentReq.setIds(audioGtids);

                transportTable.submitData("Order Job Audio URL Req", 0, entityId, statusFormAttachmentReq.toJson(), //data
                        26,
                        2,
                        currentMillis, null, 1, startSearchForUploadsTime);

                startSearchForFormDataTime = startSearchForFormDataTime | binaryDataTypeToWaitMask(1);
            }

            if (imageGtids.size() > 0) {
                for (String gtid : imageGtids) {
                    transportTable.submitFile("Order Job Image", 0, entityId, gtid,
                            25,
                            0,
                            currentMillis, String.valueOf(orderJobId), 0);
                }

                OrderBinaryUrlRequest statusFormAttachmentReq = new OrderBinaryUrlRequest();
                statusFormAttachmentReq.setOrderId(orderJob.getOrderId());
                statusFormAttachmentReq.setOrderJobId(orderJobId);
                DateTime created;
                if (orderJob.getCreatedDate() != null) {
                    statusFormAttachmentReq.setOrderCreated(orderJob.getCreatedDate().withZone(DateTimeZone.UTC));
                    created = statusFormAttachmentReq.getOrderCreated();
                } else {
                    created = new DateTime(currentMillis).withZone(DateTimeZone.UTC);
                }
                statusFormAttachmentReq.setCreated(created);
                statusFormAttachmentReq.setIds(imageGtids);

                transportTable.submitData("Order Job Image URL Req", 0, entityId, statusFormAttachmentReq.toJson(), //data
                        26,
                        2,
                        currentMillis, null, 0, startSearchForUploadsTime);

                startSearchForFormDataTime = startSearchForFormDataTime | binaryDataTypeToWaitMask(0);
            }

            final String statusJson = orderJobStatusFormUpdateData.toJson();
            transportTable.submitData("Order Job Status Form Update", 0, entityId,
                    statusJson,
                    24,
                    (audioGtids.size() > 0 || imageGtids.size() > 0) ? 0 : 2,
                    currentMillis,
                    (audioGtids.size() > 0 || imageGtids.size() > 0) ? String.valueOf(orderJob.getOrderJobId()): null,
                    -1, //resourceToHandle
                    startSearchForFormDataTime); //resourcesToWaitFor

            submissionHistoryTable.saveData(entityId, 0, formTitle,
                    statusJson,
                    html,
                    "Pending",
                    currentMillis,
                    ModuleType.Dispatching,
                    OrderExtraInfo.fromOrderJob(orderJob, true));

            // The saved form data and section items are cleared inside the transaction, so they
            // survive a failed submission.
            orderJobsTable.clearFormData(orderJobId);
            // Support for section forms. Delete temporary section form item data.
            deleteSectionFormItems(orderJobId);

            // orderJob already holds the new status index set above, so a final status deletes the
            // job together with this form.
            if (orderJob.statusIsFinal()) {
                orderJobsTable.updateDeleted(orderJobId, true);
            }

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
        JobMgr.getInstance().startTransportJob();
        return orderJob;
    }

    @Override
    public void submitOrderJobStatusUpdate(Context context, long orderJobId, OrderStatus status) {
        Log.debug("submitOrderJobStatusUpdate(): orderJobId: {} status: {} isFinal: {}", orderJobId, status.getLabel(), status.isFinalStatus());
        final OrderJob orderJob = getOrderJob(orderJobId);
        // A single timestamp is used for the sent start time, the local status update, the
        // transport row and the history entry, so all of them match.
        final DateTime now = new DateTime();

        OrderJobStatusUpdateData orderJobStatusUpdateData = new OrderJobStatusUpdateData();
        orderJobStatusUpdateData.setOrderId(orderJob.getOrderId());
        orderJobStatusUpdateData.setOrderJobId(orderJob.getOrderJobId());
        orderJobStatusUpdateData.setStatus(status.getIndex());
        // A new entity id serves as the status id, the transport relatedId and the history key.
        orderJobStatusUpdateData.setOrderJobStatusId(getNewEntityId());
        orderJobStatusUpdateData.setStartTime(now);
        // The last known position is attached, not a fresh fix.
        orderJobStatusUpdateData.setPosition(LocationMgr.INSTANCE.getLastKnownModelPosition(context));

        orderJob.setStatusLabel(status.getLabel());

        OrderJobStatusUpdate orderJobStatusUpdate = new OrderJobStatusUpdate();
        orderJobStatusUpdate.setOrderJobStatusId(orderJobStatusUpdateData.getOrderJobStatusId());
        orderJobStatusUpdate.setStatus(status.getIndex());
        orderJobStatusUpdate.setStartTime(now);

        final String dataJson = orderJobStatusUpdateData.toJson();
        userDatabase.get().beginTransaction();
        try {
            transportTable.submitData("Order Job Status Update Data", //type
                    0, //companyModuleId
                    orderJobStatusUpdateData.getOrderJobStatusId(),
                    dataJson, //data
                    23,
                    2,
                    now.getMillis(),
                    null,
                    -1, //resourceToHandle
                    0);

            submissionHistoryTable.saveData(orderJobStatusUpdateData.getOrderJobStatusId(), 0,
                    context.getResources().getString(R.string.status),
                    dataJson, //data
                    null, //htmlData
                    "Pending",
                    now.getMillis(),
                    ModuleType.Dispatching,
                    OrderExtraInfo.fromOrderJob(orderJob, false));

            // The local status update is written in the same transaction as the transport row and
            // the history entry.
            orderJobsTable.updateStatus(orderJobId, status, orderJobStatusUpdate);

            // A final status that has a form is not marked deleted here. The job stays until
            // submitOrderJobStatusFormUpdate submits the form and deletes it for a final status.
            if (status.isFinalStatus() && status.getForm() == null) {
                orderJobsTable.updateDeleted(orderJobId, true);
            }

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
        JobMgr.getInstance().startTransportJob();
    }
}
