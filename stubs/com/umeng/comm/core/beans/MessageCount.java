/* Stands in for the Umeng community SDK (a social feed service and its screens): unread counts, which the stand-in keeps none of. */
package com.umeng.comm.core.beans;

public class MessageCount {
}
