package com.bellano.library.model;

import java.io.Serializable;

/**
 * Paging parameters of a server page result. The app never reads them, so no member is declared;
 * the JSON object "pageParam" is accepted and its keys are ignored.
 */
public class PageParam implements Serializable {
}
