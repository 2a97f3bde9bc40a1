/*
 * Three stream states; no transitions between them are defined here.
 */
package com.prilalio.audionote.media;

enum StreamState {
    READING,
    WRITING,
    CLOSED
}
