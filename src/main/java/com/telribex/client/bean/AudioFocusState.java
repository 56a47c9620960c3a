/*
 * Lombok data bean holding one device audio focus change state as text.
 */
package com.telribex.client.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AudioFocusState {

    private String deviceAudioFocusChangeState;
}
