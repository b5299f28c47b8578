/*
 * Names nine operations covering villages, units, meters, services, service use, periods and
 * saving readings.
 */
package com.lorrovia.valuetilitiesmobile.data

enum class VTServiceMethods {
    JSONGetVillageList,
    JSONGetUnitList,
    JSONGetMeter,
    JSONGetMeterList,
    JSONGetServiceList,
    JSONGetServiceUseAddList,
    JSONDoAddServiceUse,
    JSONGetVTPeriod,
    JSONSaveMeterReading
}
