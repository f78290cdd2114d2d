package com.welvonex.vimobile.data;

/**
 * Video details of a camera; the camera only stores it.
 */
public class VideoInfo {
}
