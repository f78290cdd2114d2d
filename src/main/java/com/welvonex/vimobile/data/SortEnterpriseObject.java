/*
 * Compares names as text with case ignored, not as numbers, so "camera 10" sorts before "Camera 2"
 * because the character 1 comes before 2.
 */
package com.welvonex.vimobile.data;

import java.util.Comparator;

/**
 * Orders entities by name, ignoring case. Entities without a name come first.
 */
public class SortEnterpriseObject implements Comparator<EnterpriseObject> {
    @Override
    public int compare(EnterpriseObject lhs, EnterpriseObject rhs) {
        String left = lhs.getName() == null ? "" : lhs.getName();
        String right = rhs.getName() == null ? "" : rhs.getName();
        return left.compareToIgnoreCase(right);
    }
}
