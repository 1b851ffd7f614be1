package com.ibm.urbancode.zos.generate.artifact.info;

/**
 * What one item of the generated artifact information is: PDS, Sequential and Directory loop over
 * the PDS, SEQ and DIR containers of the package manifest, Member and File over the resources of
 * PDS and DIR containers, DeletedMember over the deleted resources, and
 * DeletedMemberExcludingMissingMembers over those deleted resources that the rollback manifest
 * marks as deleted, as they existed and were backed up.
 */
public enum LoopType {
    PDS, Sequential, Member, DeletedMember, DeletedMemberExcludingMissingMembers, Directory, File;

    public static boolean isDatasetLevel(LoopType loopType) {
        return loopType != Directory && loopType != File;
    }
}
