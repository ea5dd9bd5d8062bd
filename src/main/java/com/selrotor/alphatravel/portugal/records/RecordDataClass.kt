/*
 * Holds a record's start time, stop time, name and file path.
 */
package com.selrotor.alphatravel.portugal.records

data class RecordDataClass(
    var recordStartTime: String = "",
    var recordStopTime: String = "",
    var recordName: String = "",
    var recordPath: String = ""
)
