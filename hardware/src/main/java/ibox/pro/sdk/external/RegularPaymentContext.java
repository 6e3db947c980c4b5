/*
 * Extends the payment details with the schedule of a repeated payment and receipt contacts, each
 * field behind a plain getter and setter. A new instance never repeats and ends by count, with no
 * time fields set. The setters check nothing, so the values are only as valid as the caller makes
 * them.
 */
package ibox.pro.sdk.external;

import java.util.Date;
import java.util.List;

/**
 * A payment repeated on a schedule: how it repeats (with month, day, day of week, hour and minute,
 * -1 where unset, or arbitrary dates), from when, and until a date or a number of payments; and
 * where its receipts go.
 */
public class RegularPaymentContext extends PaymentContext {
    /**
     * The subclass keeps its own fixed serialization id alongside the parent's.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A new context never repeats until setRepeatType changes this.
     */
    private PaymentController.RegularRepeatType repeatType = PaymentController.RegularRepeatType.Never;
    /**
     * With the default end by quantity, repeatCount applies, and it starts at 0.
     */
    private PaymentController.RegularEndType endType = PaymentController.RegularEndType.BY_QUANTITY;
    private Date startDate;
    private Date endDate;
    private int repeatCount;
    /**
     * -1 marks month, day, dayOfWeek, hour and minute as unset; the setters accept any int without
     * a range check.
     */
    private int month = -1;
    private int day = -1;
    private int dayOfWeek = -1;
    private int hour = -1;
    private int minute = -1;
    /**
     * Null until set; the list is stored by reference.
     */
    private List<Date> arbitraryDays;
    private String receiptEmail;
    /**
     * Both receipt fields stay null unless set.
     */
    private String receiptPhone;

    public PaymentController.RegularRepeatType getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(PaymentController.RegularRepeatType repeatType) {
        this.repeatType = repeatType;
    }

    public PaymentController.RegularEndType getEndType() {
        return endType;
    }

    public void setEndType(PaymentController.RegularEndType endType) {
        this.endType = endType;
    }

    public Date getStartDate() {
        return startDate;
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

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public List<Date> getArbitraryDays() {
        return arbitraryDays;
    }

    public void setArbitraryDays(List<Date> arbitraryDays) {
        this.arbitraryDays = arbitraryDays;
    }

    public String getReceiptEmail() {
        return receiptEmail;
    }

    public void setReceiptEmail(String receiptEmail) {
        this.receiptEmail = receiptEmail;
    }

    public String getReceiptPhone() {
        return receiptPhone;
    }

    public void setReceiptPhone(String receiptPhone) {
        this.receiptPhone = receiptPhone;
    }
}
