package com.bellazo.android.commons.api.service.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A message of the day: its id, when it is shown from and until (null for no end), and its text.
 */
public class MOTDMessage implements Serializable {

	private static final long serialVersionUID = -6913024402361572836L;

	private int id;
	private Date startDate;
	private Date endDate;
	private String text;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
