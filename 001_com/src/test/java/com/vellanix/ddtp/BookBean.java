package com.vellanix.ddtp;

/** A bean of the tests: its description is resource/com/vellanix/ddtp/BookBean.properties */
public class BookBean extends DBEntityServletProcessor {
}
