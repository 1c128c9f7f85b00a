package com.velrirel.drip;

/**
 * The adjust-percentage setting opened from the quick-settings tiles; the same entry as the
 * agri-irrigation tile shows.
 */
public class AdjustPercentQuick extends AdjustPercentage {
}
