package com.bc.bc_abookn;

/** The beacon advertiser the push service keeps a field for; nothing in the app advertises yet. */
public class XidAdvertise {
}
