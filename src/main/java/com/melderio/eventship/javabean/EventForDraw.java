/*
 * Holds one event with the time span and rectangle used to draw it; each setter stores its value
 * as given, with no check that start comes before end or left before right.
 */
package com.melderio.eventship.javabean;

/**
 * An event as the calendar view draws it: its time span in milliseconds and the block's
 * rectangle in view pixels, which EventLayout computes.
 */
public class EventForDraw {
	/**
	 * Stays null until setEvent is called.
	 */
	private Events event;
	private long startMillis;
	private long endMillis;
	/**
	 * These are the horizontal edges; top and bottom below are the vertical ones, all in the same
	 * view pixels.
	 */
	private float left;
	private float right;
	private float top;
	private float bottom;

	public Events getEvent() {
		return event;
	}

	public void setEvent(Events event) {
		this.event = event;
	}

	public long getStartMillis() {
		return startMillis;
	}

	public void setStartMillis(long startMillis) {
		this.startMillis = startMillis;
	}

	public long getEndMillis() {
		return endMillis;
	}

	public void setEndMillis(long endMillis) {
		this.endMillis = endMillis;
	}

	public float getLeft() {
		return left;
	}

	public void setLeft(float left) {
		this.left = left;
	}

	public float getRight() {
		return right;
	}

	public void setRight(float right) {
		this.right = right;
	}

	public float getTop() {
		return top;
	}

	public void setTop(float top) {
		this.top = top;
	}

	public float getBottom() {
		return bottom;
	}

	public void setBottom(float bottom) {
		this.bottom = bottom;
	}
}
