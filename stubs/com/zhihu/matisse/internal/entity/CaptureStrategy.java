// Stands in for Matisse's CaptureStrategy (com.zhihu.matisse.internal.entity, not served by any
// registry): the FileProvider authority a camera shot is written through. Shots are kept in the
// app's own Pictures folder whether or not isPublic is set.
package com.zhihu.matisse.internal.entity;

public class CaptureStrategy {

    public final String authority;

    public CaptureStrategy(boolean isPublic, String authority) {
        this.authority = authority;
    }
}
