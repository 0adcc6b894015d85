/*
 * Collects a recurring payment's settings on top of PaymentContext, with setters that return this
 * so calls can be chained. Until they are set, the schedule is monthly and ends after a count.
 * Numeric fields start at 0 and object fields at null.
 */
package com.galvevik.sdk;

import java.util.Date;
import java.util.List;

/**
 * A recurring card payment. The processing server turns the recurrence fields into the schedule's
 * payment dates: weekly on a day of the week, monthly on a day of the month, annually on a month
 * and day, or on arbitrary days; from the start date until the end date or for a number of
 * payments.
 */
public class RegularPaymentContext extends PaymentContext {
    /**
     * A serialized context reads back only into a class with this same value, so changing it makes
     * existing serialized contexts fail to load.
     */
    private static final long serialVersionUID = 4180571335224937811L;

    /**
     * Defaults to MONTHLY below, so a context that never calls setRepeatType recurs monthly.
     */
    public enum RepeatType {
        WEEKLY,
        MONTHLY,
        ANNUALLY,
        ARBITRARY
    }

    /**
     * DATE ends the schedule at endDate and COUNT after repeatCount payments. COUNT is the
     * default, with repeatCount 0 until setRepeatCount is called.
     */
    public enum EndType {
        DATE,
        COUNT
    }

    private RepeatType repeatType = RepeatType.MONTHLY;
    private EndType endType = EndType.COUNT;
    /**
     * All start at 0. For month that is outside 1 to 12, and for dayOfWeek outside Calendar's 1 to
     * 7, until the matching setter is called.
     */
    private int month, day, hour, minute, dayOfWeek, repeatCount;
    /**
     * Null until set, and stored by reference, so changing a Date after passing it in also changes
     * this context.
     */
    private Date startDate, endDate;
    /**
     * The setter keeps the caller's list itself rather than a copy, so later changes to that list
     * show up here.
     */
    private List<Date> arbitraryDays;
    /**
     * False by default, so unless setManaged(true) is called the schedule is not managed.
     */
    private boolean managed;
    /**
     * These have getters in this class but no setters, so here they stay null.
     */
    private String receiptEmail, receiptPhone, imagePath;
    private String paymentProductCode, paymentProductTextData, paymentProductImageData, extTranData;

    public RepeatType getRepeatType() {
        return repeatType;
    }

    public RegularPaymentContext setRepeatType(RepeatType repeatType) {
        this.repeatType = repeatType;
        return this;
    }

    public EndType getEndType() {
        return endType;
    }

    public RegularPaymentContext setEndType(EndType endType) {
        this.endType = endType;
        return this;
    }

    /** 1 to 12. */
    public int getMonth() {
        return month;
    }

    public RegularPaymentContext setMonth(int month) {
        this.month = month;
        return this;
    }

    public int getDay() {
        return day;
    }

    public RegularPaymentContext setDay(int day) {
        this.day = day;
        return this;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    /**
     * Both values are stored as given, with no range check; setTime(25, 70) keeps 25 and 70.
     */
    public RegularPaymentContext setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
        return this;
    }

    /** As java.util.Calendar numbers them: Sunday is 1. */
    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public RegularPaymentContext setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
        return this;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    /**
     * Read together with endType COUNT. No check is made against negative values.
     */
    public RegularPaymentContext setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
        return this;
    }

    public Date getStartDate() {
        return startDate;
    }

    public RegularPaymentContext setStartDate(Date startDate) {
        this.startDate = startDate;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public RegularPaymentContext setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }

    public List<Date> getArbitraryDays() {
        return arbitraryDays;
    }

    public RegularPaymentContext setArbitraryDays(List<Date> arbitraryDays) {
        this.arbitraryDays = arbitraryDays;
        return this;
    }

    /** A managed schedule is created without the customer confirming its payment dates. */
    public boolean isManaged() {
        return managed;
    }

    public RegularPaymentContext setManaged(boolean managed) {
        this.managed = managed;
        return this;
    }

    public String getReceiptEmail() {
        return receiptEmail;
    }

    public RegularPaymentContext setReceiptEmail(String receiptEmail) {
        this.receiptEmail = receiptEmail;
        return this;
    }

    public String getReceiptPhone() {
        return receiptPhone;
    }

    public RegularPaymentContext setReceiptPhone(String receiptPhone) {
        this.receiptPhone = receiptPhone;
        return this;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getPaymentProductCode() {
        return paymentProductCode;
    }

    public String getPaymentProductTextData() {
        return paymentProductTextData;
    }

    public String getPaymentProductImageData() {
        return paymentProductImageData;
    }

    public String getExtTranData() {
        return extTranData;
    }
}
