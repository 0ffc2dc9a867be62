/*
 * Models one start or end point of a timekeeping status within a session, with its time, flags,
 * form answers and an HTML preview of those answers. The static factory builds an event from a
 * state entry and its status definition. When that side has form answers, it creates section form
 * items through the data access layer so the preview can be rendered, then deletes them. The rest
 * is getters and setters, and the transient crew user id is left out of Java serialization.
 */
package com.sollaren.customappbuilder.models;

import android.content.Context;
import android.text.TextUtils;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.utilities.HTMLGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class TimekeepingEvent extends BaseModel implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Stays -1 until setId is called; TimekeepingSession.getLastEvent compares this value against
	 * a submitted status id.
	 */
	private long Id = -1;
	private String Status;
	private long CompanyModuleId;
	private long SessionId;
	private int StatusId;
	private long SubmittedStatusId;
	private DateTime Timestamp;
	private long Duration;
	private boolean IsStart;
	private boolean IsPaid;
	private boolean IsRoot;
	private boolean HasFormData;
	private boolean HasFormPreview;
	private boolean SessionClosed;
	private DateTime StatusTimestamp;
	private Position Location;
	private String FormPreview;
	private String ModuleVersion;
	private String StatusError;
	private FormData FormData;
	private long TransportEntityId;
	/**
	 * The crew member a crew timekeeping event belongs to; kept on the device only.
	 */
	private transient long crewUserId;

	/**
	 * Only setLegacyEvent changes this, and only to true; there is no way to clear it.
	 */
	private boolean legacyEvent;

	/**
	 * Copies ids and the module version from the state and status, and takes Timestamp from the
	 * status start or end depending on start. Form data and a preview are attached only when that
	 * side has field values. State, status and definition must be non-null, and dataAccess is used
	 * only when field values exist.
	 */
	public static TimekeepingEvent fromTimekeepingState(Context context, TimekeepingState timekeepingState, TimekeepingStateStatus timekeepingStatus, TimekeepingStatusDefinition timekeepingDefinition, boolean start, long transportEntityId, IDataAccess dataAccess)
	{
		TimekeepingEvent event = new TimekeepingEvent();

		// Events built here are marked Completed; TimekeepingSession.hasFailedEvents looks for the
		// string Failed instead.
		event.Status = "Completed";

		event.CompanyModuleId = timekeepingState.getCompanyModuleId();
		event.ModuleVersion = timekeepingState.getModuleVersion();
		event.StatusId = timekeepingStatus.getStatusId();
		event.SubmittedStatusId = timekeepingStatus.getSubmittedStatusId();
		// The session is identified by the root's submitted status id, so every event built from
		// one state shares this value.
		event.SessionId = timekeepingState.getRootSubmittedStatusId();
		event.TransportEntityId = transportEntityId;
		// Status id 1 marks the root status; findStatusDefinitionByStatusId treats every other id
		// as a break.
		event.IsRoot = timekeepingStatus.getStatusId() == 1;
		event.IsPaid = timekeepingDefinition.isPaid();
		event.IsStart = start;

		if (start)
		{
			event.Timestamp = timekeepingStatus.getStart();

			if (timekeepingStatus.getStartFieldValues() == null)
			{
				// With no start answers the event is returned without FormData, FormPreview stays
				// null and HasFormPreview stays false.
				return event;
			}

			event.FormData = new FormData();
			// The form data is keyed by the transport entity id, the same id used for the
			// temporary section items below.
			event.FormData.setFormHeaderId(transportEntityId);
			event.FormData.setFieldValues(timekeepingStatus.getStartFieldValues());

			// section form items are created temporarily so the HTML preview can be generated
			dataAccess.createSectionFormItemsFromFieldValues(transportEntityId, timekeepingStatus.getStartFieldValues(), false);

			event.FormPreview = HTMLGenerator.generateHTML(context, timekeepingDefinition.getStartLabel(context), event.Timestamp.getMillis(), timekeepingDefinition.getStartForm(), event.FormData, null, transportEntityId);
			// Runs after generateHTML because the items exist only for building the preview; if
			// generateHTML throws, this line is skipped and the items remain.
			dataAccess.deleteSectionFormItems(transportEntityId);
		}
		else
		{
			event.Timestamp = timekeepingStatus.getEnd();

			if (timekeepingStatus.getEndFieldValues() == null)
			{
				return event;
			}

			event.FormData = new FormData();
			event.FormData.setFormHeaderId(transportEntityId);
			event.FormData.setFieldValues(timekeepingStatus.getEndFieldValues());

			dataAccess.createSectionFormItemsFromFieldValues(transportEntityId, timekeepingStatus.getEndFieldValues(), false);

			// Same flow as the start branch, but it uses the end label, the end form and the end
			// field values.
			event.FormPreview = HTMLGenerator.generateHTML(context, timekeepingDefinition.getEndLabel(context), event.Timestamp.getMillis(), timekeepingDefinition.getEndForm(), event.FormData, null, transportEntityId);

			dataAccess.deleteSectionFormItems(transportEntityId);
		}

		// True only when a preview was produced and is non-empty, so a blank HTML result also
		// counts as no preview.
		event.HasFormPreview = !TextUtils.isEmpty(event.FormPreview);

		return event;
	}

	/**
	 * Delegates to the form data for the given type; without form data it returns a new empty
	 * list.
	 */
	public List<String> getBinaryIds(int type)
	{
		if (FormData != null)
		{
			return FormData.getBinaryIds(type);
		}

		return new ArrayList<>();
	}

	public long getCompanyModuleId()
	{
		return CompanyModuleId;
	}

	public long getCrewUserId()
	{
		return crewUserId;
	}

	public long getDuration()
	{
		return Duration;
	}

	public FormData getFormData()
	{
		return FormData;
	}

	public String getFormPreview()
	{
		return FormPreview;
	}

	public boolean getHasFormPreview()
	{
		return HasFormPreview;
	}

	public long getId()
	{
		return Id;
	}

	public Position getLocation()
	{
		return Location;
	}

	public String getModuleVersion()
	{
		return ModuleVersion;
	}

	public long getSessionId()
	{
		return SessionId;
	}

	public String getStatus()
	{
		return Status;
	}

	public int getStatusId()
	{
		return StatusId;
	}

	public long getSubmittedStatusId()
	{
		return SubmittedStatusId;
	}

	public DateTime getTimestamp()
	{
		return Timestamp;
	}

	public long getTransportEntityId()
	{
		return TransportEntityId;
	}

	public boolean isLegacyEvent()
	{
		return legacyEvent;
	}

	public boolean isPaid()
	{
		return IsPaid;
	}

	public boolean isRoot()
	{
		return IsRoot;
	}

	public boolean isSessionClosed()
	{
		return SessionClosed;
	}

	public boolean isStart()
	{
		return IsStart;
	}

	public void setCompanyModuleId(long companyModuleId)
	{
		CompanyModuleId = companyModuleId;
	}

	public void setCrewUserId(long crewUserId)
	{
		this.crewUserId = crewUserId;
	}

	public void setDuration(long duration)
	{
		Duration = duration;
	}

	public void setFormData(FormData formData)
	{
		FormData = formData;
	}

	public void setFormPreview(String formPreview)
	{
		FormPreview = formPreview;
	}

	public void setHasFormData(boolean hasFormData)
	{
		HasFormData = hasFormData;
	}

	public void setHasFormPreview(boolean hasFormPreview)
	{
		HasFormPreview = hasFormPreview;
	}

	public void setId(long id)
	{
		Id = id;
	}

	public void setLegacyEvent()
	{
		legacyEvent = true;
	}

	public void setLocation(Position location)
	{
		Location = location;
	}

	public void setModuleVersion(String moduleVersion)
	{
		ModuleVersion = moduleVersion;
	}

	public void setPaid(boolean paid)
	{
		IsPaid = paid;
	}

	public void setRoot(boolean root)
	{
		IsRoot = root;
	}

	public void setSessionClosed(boolean sessionClosed)
	{
		SessionClosed = sessionClosed;
	}

	public void setSessionId(long sessionId)
	{
		SessionId = sessionId;
	}

	public void setStart(boolean start)
	{
		IsStart = start;
	}

	public void setStatus(String status)
	{
		Status = status;
	}

	public void setStatusError(String statusError)
	{
		StatusError = statusError;
	}

	public void setStatusId(int statusId)
	{
		StatusId = statusId;
	}

	public void setStatusTimestamp(DateTime statusTimestamp)
	{
		StatusTimestamp = statusTimestamp;
	}

	public void setSubmittedStatusId(long submittedStatusId)
	{
		SubmittedStatusId = submittedStatusId;
	}

	public void setTimestamp(DateTime timestamp)
	{
		Timestamp = timestamp;
	}

	public void setTransportEntityId(long transportEntityId)
	{
		TransportEntityId = transportEntityId;
	}
}
