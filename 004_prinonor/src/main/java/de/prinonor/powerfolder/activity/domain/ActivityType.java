package de.prinonor.powerfolder.activity.domain;

/**
 * What an activity was: a change of a file, an invitation or a folder permission.
 */
public enum ActivityType {
    FILE_CREATED,
    FILE_MODIFIED,
    FILE_DELETED,
    INVITATION_RECEIVED,
    INVITATION_ACCEPTED,
    INVITATION_DECLINED,
    PERMISSION_GRANTED,
    PERMISSION_CHANGED,
    PERMISSION_REVOKED,
    PERMISSION_PUBLIC
}
