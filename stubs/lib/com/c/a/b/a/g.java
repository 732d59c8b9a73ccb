/*
 * Stand-in for the image loader's task order (short name g), handed on as the served
 * universal-image-loader 1.9.5 QueueProcessingType of the same name.
 */
package com.c.a.b.a;

public enum g {
    LIFO
}
