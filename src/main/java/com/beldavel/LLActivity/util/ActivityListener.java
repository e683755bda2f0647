package com.beldavel.LLActivity.util;

/**
 * Handler type that LLActivity.AddHandler also takes.
 */
public interface ActivityListener extends LLInterfaces.ILLActivityListener {
}
