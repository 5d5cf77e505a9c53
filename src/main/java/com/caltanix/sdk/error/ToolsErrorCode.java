/*
 * Lists the calendar tool's error codes, 201230010 to 201230014, covering missing parameters, an
 * end time not greater than the start, a negative reminder time, a missing calendar permission and
 * a failed system insert; each is read through the IErrorCode methods.
 */
package com.caltanix.sdk.error;

/**
 * Error codes for Calendar tool.
 */
public enum ToolsErrorCode implements IErrorCode {
    
    // ========== 日历工具错误 ==========
    
    /** 缺少必要参数 */
    CALENDAR_MISSING_REQUIRED_PARAMS(201230010, "Missing required parameters"),
    
    /** 结束时间必须大于开始时间 */
    CALENDAR_INVALID_TIME_RANGE(201230011, "End time must be greater than start time"),
    
    /** 提醒时间必须 >= 0 */
    CALENDAR_INVALID_REMINDER_TIME(201230012, "Reminder time must be >= 0"),
    
    /** 用户未授权日历权限 */
    CALENDAR_NO_PERMISSION(201230013, "Calendar permission not granted"),
    
    /** 添加日历事件失败（系统错误） */
    CALENDAR_ADD_EVENT_FAILED(201230014, "Failed to add calendar event (system error)");

    public final int code;
    public final String msg;
    
    ToolsErrorCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
    
    @Override
    public int getCode() {
        return code;
    }
    
    @Override
    public String getMessage() {
        return msg;
    }
}
