/*
 * Generic envelope pairing a public UdpHead with a payload of any type T.
 */
package com.bellano.library.model.taxi;

import com.bellano.library.model.UdpHead;

import java.io.Serializable;

public class UdpMessage<T> implements Serializable {
	public UdpHead head;
	public T data;
}
