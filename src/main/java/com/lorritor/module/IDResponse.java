package com.lorritor.module;

import java.io.Serializable;

/**
 * What the OCR read from the card's two sides.
 */
public class IDResponse implements Serializable {
    public String id_name;
    public String id_number;
    public String validity_period;
}
