// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.dict;

import java.util.HashMap;
import java.util.Map;

/** Names and VRs of the DICOM data elements, from the table of PS3.6 (a common part of it). */
public class TagDictionary {

    public static class Entry {
        public final int tag;
        public final String name;
        public final String vr;

        Entry(int tag, String vr, String name) {
            this.tag = tag;
            this.vr = vr;
            this.name = name;
        }
    }

    private final Map<Integer, Entry> entries = new HashMap<>();

    /**
     * The lookup only knows the tags in DATA below. The dcm4che default dictionary covers the
     * whole PS3.6 table, so a tag outside this list, such as (0018,0088), gives null here but an
     * entry there. Each line is eight hex digits, a space, a two-letter VR, a space and the name.
     * Items and delimiters have blanks instead of a VR, so their entry's vr is the empty string
     * after the trim.
     */
    TagDictionary() {
        for (String line : DATA.split("\n")) {
            int tag = Integer.parseUnsignedInt(line.substring(0, 8), 16);
            entries.put(tag, new Entry(tag, line.substring(9, 11).trim(), line.substring(12)));
        }
    }

    /** The entry of the tag, or null for a tag the dictionary doesn't hold. */
    public Entry lookup(int tag) {
        return entries.get(tag);
    }

    private static final String DATA = """
            00000000 UL Command Group Length
            00000002 UI Affected SOP Class UID
            00000003 UI Requested SOP Class UID
            00000100 US Command Field
            00000110 US Message ID
            00000120 US Message ID Being Responded To
            00000600 AE Move Destination
            00000700 US Priority
            00000800 US Command Data Set Type
            00000900 US Status
            00000902 LO Error Comment
            00001000 UI Affected SOP Instance UID
            00001001 UI Requested SOP Instance UID
            00001002 US Event Type ID
            00001008 US Action Type ID
            00001020 US Number of Remaining Sub-operations
            00001021 US Number of Completed Sub-operations
            00001022 US Number of Failed Sub-operations
            00001023 US Number of Warning Sub-operations
            00001030 AE Move Originator Application Entity Title
            00001031 US Move Originator Message ID
            00020000 UL File Meta Information Group Length
            00020001 OB File Meta Information Version
            00020002 UI Media Storage SOP Class UID
            00020003 UI Media Storage SOP Instance UID
            00020010 UI Transfer Syntax UID
            00020012 UI Implementation Class UID
            00020013 SH Implementation Version Name
            00020016 AE Source Application Entity Title
            00080005 CS Specific Character Set
            00080008 CS Image Type
            00080012 DA Instance Creation Date
            00080013 TM Instance Creation Time
            00080014 UI Instance Creator UID
            00080016 UI SOP Class UID
            00080018 UI SOP Instance UID
            00080020 DA Study Date
            00080021 DA Series Date
            00080022 DA Acquisition Date
            00080023 DA Content Date
            00080030 TM Study Time
            00080031 TM Series Time
            00080032 TM Acquisition Time
            00080033 TM Content Time
            00080050 SH Accession Number
            00080052 CS Query/Retrieve Level
            00080054 AE Retrieve AE Title
            00080056 CS Instance Availability
            00080060 CS Modality
            00080061 CS Modalities in Study
            00080062 UI SOP Classes in Study
            00080064 CS Conversion Type
            00080070 LO Manufacturer
            00080080 LO Institution Name
            00080090 PN Referring Physician's Name
            00080100 SH Code Value
            00080102 SH Coding Scheme Designator
            00080104 LO Code Meaning
            00081010 SH Station Name
            00081030 LO Study Description
            00081032 SQ Procedure Code Sequence
            0008103E LO Series Description
            00081040 LO Institutional Department Name
            00081050 PN Performing Physician's Name
            00081090 LO Manufacturer's Model Name
            00081110 SQ Referenced Study Sequence
            00081111 SQ Referenced Performed Procedure Step Sequence
            00081115 SQ Referenced Series Sequence
            00081120 SQ Referenced Patient Sequence
            00081140 SQ Referenced Image Sequence
            00081150 UI Referenced SOP Class UID
            00081155 UI Referenced SOP Instance UID
            00081195 UI Transaction UID
            00081197 US Failure Reason
            00081198 SQ Failed SOP Sequence
            00081199 SQ Referenced SOP Sequence
            00082111 ST Derivation Description
            00100010 PN Patient's Name
            00100020 LO Patient ID
            00100021 LO Issuer of Patient ID
            00100030 DA Patient's Birth Date
            00100032 TM Patient's Birth Time
            00100040 CS Patient's Sex
            00101000 LO Other Patient IDs
            00101001 PN Other Patient Names
            00101010 AS Patient's Age
            00101020 DS Patient's Size
            00101030 DS Patient's Weight
            00102000 LO Medical Alerts
            00102110 LO Allergies
            001021C0 US Pregnancy Status
            00104000 LT Patient Comments
            00180015 CS Body Part Examined
            00180050 DS Slice Thickness
            00180060 DS KVP
            00181020 LO Software Versions
            00185100 CS Patient Position
            0020000D UI Study Instance UID
            0020000E UI Series Instance UID
            00200010 SH Study ID
            00200011 IS Series Number
            00200012 IS Acquisition Number
            00200013 IS Instance Number
            00200020 CS Patient Orientation
            00200032 DS Image Position (Patient)
            00200037 DS Image Orientation (Patient)
            00200052 UI Frame of Reference UID
            00201040 LO Position Reference Indicator
            00201041 DS Slice Location
            00201200 IS Number of Patient Related Studies
            00201202 IS Number of Patient Related Series
            00201204 IS Number of Patient Related Instances
            00201206 IS Number of Study Related Series
            00201208 IS Number of Study Related Instances
            00201209 IS Number of Series Related Instances
            00204000 LT Image Comments
            00280002 US Samples per Pixel
            00280004 CS Photometric Interpretation
            00280006 US Planar Configuration
            00280008 IS Number of Frames
            00280010 US Rows
            00280011 US Columns
            00280030 DS Pixel Spacing
            00280100 US Bits Allocated
            00280101 US Bits Stored
            00280102 US High Bit
            00280103 US Pixel Representation
            00281050 DS Window Center
            00281051 DS Window Width
            00281052 DS Rescale Intercept
            00281053 DS Rescale Slope
            00281054 LO Rescale Type
            00282110 CS Lossy Image Compression
            00321032 PN Requesting Physician
            00321060 LO Requested Procedure Description
            00321064 SQ Requested Procedure Code Sequence
            00380010 LO Admission ID
            00380050 LO Special Needs
            00380300 LO Current Patient Location
            00380500 LO Patient State
            00400001 AE Scheduled Station AE Title
            00400002 DA Scheduled Procedure Step Start Date
            00400003 TM Scheduled Procedure Step Start Time
            00400006 PN Scheduled Performing Physician's Name
            00400007 LO Scheduled Procedure Step Description
            00400008 SQ Scheduled Protocol Code Sequence
            00400009 SH Scheduled Procedure Step ID
            00400010 SH Scheduled Station Name
            00400011 SH Scheduled Procedure Step Location
            00400012 LO Pre-Medication
            00400020 CS Scheduled Procedure Step Status
            00400100 SQ Scheduled Procedure Step Sequence
            00400244 DA Performed Procedure Step Start Date
            00400245 TM Performed Procedure Step Start Time
            00400253 SH Performed Procedure Step ID
            00401001 SH Requested Procedure ID
            00401003 SH Requested Procedure Priority
            7FE00010 OW Pixel Data
            FFFCFFFC OB Data Set Trailing Padding
            FFFEE000    Item
            FFFEE00D    Item Delimitation Item
            FFFEE0DD    Sequence Delimitation Item""";
}
