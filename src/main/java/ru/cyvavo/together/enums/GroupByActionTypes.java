/*
 * Ways to group items, by dates, location or albums, with a lookup from a list position.
 */
package ru.cyvavo.together.enums;

public enum GroupByActionTypes {
    BYDATES,
    BYLOCATION,
    BYALBUMS;

    public static GroupByActionTypes getTypeByPosition(int position) {
        // Positions other than 0 to 2 fall back to BYDATES, e.g. position 5 returns BYDATES.
        GroupByActionTypes type = GroupByActionTypes.BYDATES;
        switch (position) {
            case 0:
                type = BYDATES;
                break;
            case 1:
                type = GroupByActionTypes.BYLOCATION;
                break;
            case 2:
                type = GroupByActionTypes.BYALBUMS;
                break;
        }
        return type;

    }
}
