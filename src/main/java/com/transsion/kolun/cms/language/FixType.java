/*
 * Declares three fix modes as plain constants with no fields or methods.
 */
package com.transsion.kolun.cms.language;

public enum FixType {
    DELETEREPEATED,
    ALPHABETICAL,
    ALPHABETICALDELETEREPEATED
}
