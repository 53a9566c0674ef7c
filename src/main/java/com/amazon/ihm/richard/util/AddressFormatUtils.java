package com.amazon.ihm.richard.util;

import com.amazon.ihm.fence.Address;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Locale;

/**
 * Contains utility methods for the manipulation of Address objects.
 * Default, generic formatting methods are located here.
 * Building service-specific, localized addresses should be done in that service package.
 */
public final class AddressFormatUtils {

    /**
     * Indexed by the number of non-empty components (0 to 4), and entry i has exactly i
     * placeholders. For example, lines L, city C, state S and postal code P give "L, C, S P",
     * while L and C alone give "L C".
     */
    private static final String[] SINGLE_LINE_ADDRESS_FORMATS = new String[] {
            "",
            "%s",
            "%s %s",
            "%s, %s %s",
            "%s, %s, %s %s",
    };

    private AddressFormatUtils() {}

    /**
     * Returns the Address object as a single line string.
     *
     * This is a fallback, generic toString for Address objects and should be used when no
     * service-specific Address model is available.
     *
     * @param address   the Address object to extract info from
     * @return  a single-line string representation of the address. The ordering is
     *          AddressLines CITY STATE POSTALCODE
     */
    public static String toSingleLineAddress(Address address) {
        ImmutableList.Builder<String> components = ImmutableList.builder();
        // Empty address lines are skipped before joining, so there are no doubled spaces. If all
        // lines are empty, the joined "" is dropped too.
        addIfNotEmpty(components, concatenateAddressLines(address));
        addIfNotEmpty(components, address.getCity());
        addIfNotEmpty(components, address.getStateOrRegion());
        addIfNotEmpty(components, address.getPostalCode());

        final List<String> addressComponents = components.build();
        // At most four components are added, so the index stays within the array.
        final String formatString = SINGLE_LINE_ADDRESS_FORMATS[addressComponents.size()];
        return String.format(
                Locale.ROOT,
                formatString,
                addressComponents.toArray());
    }

    private static String concatenateAddressLines(final Address address) {
        ImmutableList.Builder<String> addressLines = ImmutableList.builder();
        addIfNotEmpty(addressLines, address.getAddressLine1());
        addIfNotEmpty(addressLines, address.getAddressLine2());
        addIfNotEmpty(addressLines, address.getAddressLine3());
        return Joiner.on(" ").join(addressLines.build());
    }

    private static void addIfNotEmpty(ImmutableList.Builder<String> builder, String string) {
        if (!Strings.isNullOrEmpty(string)) {
            builder.add(string);
        }
    }
}
