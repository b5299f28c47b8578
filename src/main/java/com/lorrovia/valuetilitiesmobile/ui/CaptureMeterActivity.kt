/*
 * Lets a user pick a village and unit, see that meter's details and enter a new water or
 * electricity reading. doLoadData fetches villages, units and meters once into lists. The village
 * spinner is built from the meters' villages; choosing a village fills the unit spinner through
 * loadUnitList, and choosing a unit shows the matching meter through displayMeterDetails, which
 * sets captureMeter. Two menu items hold the filter state (all versus unread meters, water versus
 * electricity), and most methods read them, so the menu must exist before a spinner reacts. Saving
 * needs location enabled and a confirmation, then sends the reading with the last known location
 * and copies the server's result back into the shared meter list.
 */
package com.lorrovia.valuetilitiesmobile.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.data.createLocationString
import com.lorrovia.valuemobile.data.showConfirmationDialog
import com.lorrovia.valuemobile.data.showErrorDialog
import com.lorrovia.valuemobile.data.startLocationUpdates
import com.lorrovia.valuemobile.data.stopLocationUpdates
import com.lorrovia.valuemobile.data.validate
import com.lorrovia.valuemobile.ui.CustomProgressBar
import com.lorrovia.valuetilitiesmobile.R
import com.lorrovia.valuetilitiesmobile.data.EstateUnit
import com.lorrovia.valuetilitiesmobile.data.Meter
import com.lorrovia.valuetilitiesmobile.data.MeterReading
import com.lorrovia.valuetilitiesmobile.data.TMeterType
import com.lorrovia.valuetilitiesmobile.data.ValueTilitiesService
import com.lorrovia.valuetilitiesmobile.data.Village
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CaptureMeterActivity : AppCompatActivity() {
    /**
     * Filled once by doLoadData. villageList and unitList are only looked up for the status text,
     * while meterList drives both spinners, the counts and the meter lookup.
     */
    private var villageList: List<Village> = emptyList();
    private var unitList: List<EstateUnit> = emptyList();
    private var meterList: List<Meter> = emptyList();
    /**
     * The meter on show, an element of meterList itself, so changes made to it show in the lists
     * and counts. It is null when no meter matches the selection, and entry and saving are then
     * disabled.
     */
    var captureMeter: Meter?=null;
    /**
     * Set in onCreateOptionsMenu; getSelectedMeterType, loadUnitList and showMetersToCount read
     * them, so they need the menu to exist. Checked showAllMetersItem lists all meters and
     * unchecked lists only unread ones; checked showWaterMetersItem selects water meters and
     * unchecked selects electricity.
     */
    lateinit var showAllMetersItem: MenuItem;
    lateinit var showWaterMetersItem: MenuItem;
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * The ordinals serve as menu item ids, so reordering the entries changes the ids that
     * onOptionsItemSelected matches.
     */
    private enum class MenuOptionList{
        showAllMeters,
        showUnreadMeters,
        showWaterMeters,
        showElecMeters
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // Any failure during setup is shown in an error dialog rather than ending the activity.
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_meter_capture)
            val toolbar:Toolbar=findViewById(R.id.my_toolbar)
            setSupportActionBar(toolbar)

            // The icon, title and subtitle come from the starting intent; a missing Image extra
            // gives resource id 0.
            supportActionBar?.setIcon(intent.getIntExtra("Image",0))
            supportActionBar?.title=intent.getStringExtra("Title")
            supportActionBar?.subtitle=intent.getStringExtra("Description")
            val currentReadingText=findViewById<EditText>(R.id.currentReadingText)
            // Recomputes the clicks label on each edit, using captureMeter's previous reading.
            currentReadingText.validate(
                { text ->
                    val currentClicksView=findViewById<TextView>(R.id.currentClicksView)
                    currentClicksView.text=getCurrentClicksText(text)
                    true
                },"")

            val villageSpinner=findViewById<AppCompatSpinner>(R.id.villageSpinner)
            if(villageSpinner!=null)
                // Choosing a village rebuilds the unit spinner for it under the current filters.
                villageSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        if(parent!!.selectedItem!=null)
                            loadUnitList(parent.selectedItem.toString())
                    }
                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                }
            val unitSpinner=findViewById<AppCompatSpinner>(R.id.unitSpinner)
            if(unitSpinner!=null)
                // Choosing a unit shows the meter for the selected village, this unit and the
                // meter type chosen in the menu.
                unitSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        if(parent!!.selectedItem!=null)
                            displayMeterDetails(findViewById<AppCompatSpinner>(R.id.villageSpinner)!!.selectedItem.toString(),
                                parent.selectedItem.toString(),
                                getSelectedMeterType())
                    }
                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                }

            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
            // Updates started here are stopped in onDestroy; readLocationAndSave reads the last
            // location when saving.
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            startLocationUpdates(fusedLocationClient)

            // Runs last, after both listeners are set, so the selections that follow loading reach
            // them.
            doLoadData()
        }
        catch (e:Exception){
            showErrorDialog(this,"Create Error",e.message)
        }
    }

    override fun onDestroy() {
        // Pairs with startLocationUpdates in onCreate.
        stopLocationUpdates(fusedLocationClient)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu):Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        // Clearing drops whatever menu_main inflated, so only the two items added below remain.
        menu.clear();
        // Both items start checked, so all meters are shown and water is selected. Each title
        // names the choice a tap switches to, not the current one.
        showAllMetersItem = menu.add(Menu.NONE, MenuOptionList.showAllMeters.ordinal, 100, R.string.ShowUnreadMeters)
        showAllMetersItem.isChecked=true;
        showWaterMetersItem = menu.add(Menu.NONE, MenuOptionList.showWaterMeters.ordinal, 100, R.string.ShowElectricity)
        showWaterMetersItem.isChecked=true;
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem):Boolean {
        return when (item.itemId) {
            MenuOptionList.showAllMeters.ordinal -> {
                // The checked state is flipped here by hand and is the only store of this filter.
                showAllMetersItem.isChecked = !showAllMetersItem.isChecked;
                if (showAllMetersItem.isChecked) showAllMetersItem.setTitle(R.string.ShowUnreadMeters)
                else showAllMetersItem.setTitle(R.string.ShowAllMeters)
                // Reloading the unit list applies the new all-or-unread filter to the current
                // village.
                doFilterMeters();
                true
            }
            MenuOptionList.showWaterMeters.ordinal -> {
                showWaterMetersItem.isChecked = !showWaterMetersItem.isChecked;
                if (showWaterMetersItem.isChecked) {
                    showWaterMetersItem.setTitle(R.string.ShowElectricity)
                    // The image follows the newly selected type: water when checked, electricity
                    // when not.
                    findViewById<ImageView>(R.id.meterImage).setImageResource(R.drawable.water);
                }
                else {
                    showWaterMetersItem.setTitle(R.string.ShowWater)
                    findViewById<ImageView>(R.id.meterImage).setImageResource(R.drawable.electricity);

                }
                // Changing type can change which units and meters are listed, so both are
                // reloaded.
                doFilterMeterType();
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Clicks are the typed reading minus the previous reading, with a null previous reading taken
     * as 0. For example, 1250 typed against 1200 with water selected gives "50 Kl"; the unit
     * follows the menu. Blank text gives an empty string. Text that is not a whole number makes
     * toInt throw, and captureMeter must be set.
     */
    fun getCurrentClicksText(inString:String):String{
        if (inString.trim().length == 0) return "";
        else return ((inString.toInt() - (captureMeter!!.PreviousReading?:0)).toString() + " " +
            (if (showWaterMetersItem.isChecked) "Kl" else "KWh"));
    }

    /**
     * Returns a TMeterType ordinal, the form compared against Meter.MeterType throughout.
     */
    fun getSelectedMeterType():Int{
        return if (showWaterMetersItem.isChecked) TMeterType.Water.ordinal
        else TMeterType.Electricity.ordinal
    }

    /**
     * Nothing happens until a village is selected.
     */
    fun doFilterMeters(){
        if(findViewById<AppCompatSpinner>(R.id.villageSpinner).selectedItem!=null) {
            loadUnitList(findViewById<AppCompatSpinner>(R.id.villageSpinner).selectedItem.toString())
        }
    }

    /**
     * Reloads units for the current village and then, if a unit is selected, shows its meter of
     * the new type.
     */
    fun doFilterMeterType(){
        if(findViewById<AppCompatSpinner>(R.id.villageSpinner).selectedItem!=null) {
            loadUnitList(findViewById<AppCompatSpinner>(R.id.villageSpinner).selectedItem.toString())
            if(findViewById<AppCompatSpinner>(R.id.unitSpinner).selectedItem!=null) {
                displayMeterDetails(findViewById<AppCompatSpinner>(R.id.villageSpinner)!!.selectedItem!!.toString(),
                    findViewById<AppCompatSpinner>(R.id.unitSpinner)!!.selectedItem!!.toString(),
                    getSelectedMeterType())
            }
        }
    }
    /**
     * Called from a layout click and stops at the last unit. Changing the selection fires the unit
     * listener, which shows that meter.
     */
    fun doNextMeter(view:View){
        if (findViewById<AppCompatSpinner>(R.id.unitSpinner).selectedItemPosition <
            findViewById<AppCompatSpinner>(R.id.unitSpinner).count-1)
            findViewById<AppCompatSpinner>(R.id.unitSpinner).setSelection(
                findViewById<AppCompatSpinner>(R.id.unitSpinner).selectedItemPosition+1);
    }
    /**
     * Stops at the first unit; as in doNextMeter, the selection change shows the meter.
     */
    fun doPrevMeter(view:View){
        if (findViewById<AppCompatSpinner>(R.id.unitSpinner).selectedItemPosition > 0)
            findViewById<AppCompatSpinner>(R.id.unitSpinner).setSelection(
                findViewById<AppCompatSpinner>(R.id.unitSpinner).selectedItemPosition-1);
    }


    /**
     * First clears the reading fields through showMetersToCount, then takes the first meter
     * matching village, type and a VillageOrUnit equal to unitName. If one is found, it writes the
     * status block, fills reading, previous reading, clicks and date, and enables entry and
     * saving. If none is found, it clears and disables those fields.
     */
    fun displayMeterDetails(villageName:String, unitName:String, meterType:Int){
        showMetersToCount();
        captureMeter=meterList.firstOrNull { it.Village==villageName &&
                it.VillageOrUnit==unitName && it.MeterType==meterType }
        if(captureMeter!=null){
            try{
                // Elvis binds tighter than ==, so a null or 0 MeterGroup means a unit meter and
                // any other value means a village meter.
                val isUnitMeter=captureMeter!!.MeterGroup?:0==0

                if(isUnitMeter){
                    // If no unit or village matches, the status text is left as it was, though the
                    // fields below are still filled.
                    val firstUnit=unitList.firstOrNull { it.Village==villageName && it.UnitName==unitName }
                    if(firstUnit!=null){
                        findViewById<TextView>(R.id.viewStatus).text="UNIT METER\n"
                        // The owner, location and description lines are added only when non-empty.
                        if((firstUnit.OwnerName?:"")!="") findViewById<TextView>(R.id.viewStatus).append("Owner: "+firstUnit.OwnerName+"\n")
                        if((firstUnit.UnitLocation?:"")!="") findViewById<TextView>(R.id.viewStatus).append("Location: "+firstUnit.UnitLocation+"\n")
                        if((firstUnit.UnitDescr?:"")!="") findViewById<TextView>(R.id.viewStatus).append("Description: "+firstUnit.UnitDescr+"\n")

                        appendMeterStatus()
                    }
                }
                else{
                    val village=villageList.firstOrNull { it.Village==villageName }
                    if(village!=null){
                        findViewById<TextView>(R.id.viewStatus).text="VILLAGE METER\n"
                        if((village.VillageDescr?:"")!="") findViewById<TextView>(R.id.viewStatus).append("Village: "+
                                village.VillageDescr+"\n")
                        appendMeterStatus()
                    }
                }

                // A meter that already has a reading shows it for editing; otherwise the field is
                // left empty.
                findViewById<EditText>(R.id.currentReadingText).text.clear();
                findViewById<TextView>(R.id.previousReadingView).setText("")
                if(captureMeter!!.CurrentReading!=null)
                    findViewById<EditText>(R.id.currentReadingText).setText(
                        captureMeter!!.CurrentReading.toString())
                else
                    findViewById<EditText>(R.id.currentReadingText).setText("")


                if (captureMeter!!.PreviousReading!=null)
                     findViewById<TextView>(R.id.previousReadingView).setText("from: "+captureMeter!!.PreviousReading.toString());
                else findViewById<TextView>(R.id.previousReadingView).setText("from: ");

                // Clicks are shown only when both readings exist; for example, previous 1200 and
                // current 1250 give 50.
                if (captureMeter!!.CurrentReading!=null && captureMeter!!.PreviousReading!=null)
                    findViewById<TextView>(R.id.currentClicksView).setText(
                        getCurrentClicksText(findViewById<EditText>(R.id.currentReadingText).text.toString())
                    );
                else findViewById<TextView>(R.id.currentClicksView).setText("");

                // A date containing a dot loses the dot and everything after it, so "12:30:45.678"
                // becomes "12:30:45". A date without a dot is shown as is, and null shows as
                // empty.
                val currentReadingDate=captureMeter!!.CurrentReadingDate?:""
                if (currentReadingDate.contains(".")) findViewById<TextView>(R.id.readingDateText).setText(
                    currentReadingDate?.replaceAfter(".","")?.dropLast(1))
                else findViewById<TextView>(R.id.readingDateText).setText(
                    currentReadingDate?:"")

                findViewById<EditText>(R.id.currentReadingText).setEnabled(true);
                findViewById<TextView>(R.id.readingDateText).setEnabled(true);
                findViewById<Button>(R.id.saveButton).setEnabled(true);
            }
            catch (e:Exception){
                showErrorDialog(this,"Display Meter Details",e.message)
            }
        }
        else{
            // With no matching meter, entry and saving are disabled, so doSaveReading is not
            // reached with captureMeter null.
            findViewById<TextView>(R.id.currentClicksView).setText("");
            findViewById<TextView>(R.id.readingDateText).setText("");
            findViewById<EditText>(R.id.currentReadingText).text.clear();
            findViewById<EditText>(R.id.currentReadingText).setEnabled(false);
            findViewById<TextView>(R.id.readingDateText).setEnabled(false);
            findViewById<Button>(R.id.saveButton).setEnabled(false);
        }
    }


    /**
     * The meter line and the last invoice line that end both the unit and the village meter status.
     */
    private fun appendMeterStatus(){
        // The type name here, and the unit on the total below, come from the meter's own
        // MeterType, with null taken as the first TMeterType value.
        findViewById<TextView>(R.id.viewStatus).append(TMeterType.values()[captureMeter!!.MeterType?:0].name+" Meter: "+
                captureMeter!!.MeterNo+"\n")
        // Null readings show as "none" but count as 0 in the total; for example, from 1200 to 1350
        // gives Total: 150.
        findViewById<TextView>(R.id.viewStatus).append("Last meter from: "+(captureMeter!!.LastInvFromReading?:"none")+
                " to "+(captureMeter!!.LastInvToReading?:"none")+
                " -> Total: "+((captureMeter!!.LastInvToReading?:0)-
                (captureMeter!!.LastInvFromReading?:0)).toString()+" "+
                (if(captureMeter!!.MeterType==TMeterType.Water.ordinal) "Kl" else "KWh"))
    }

    /**
     * Lists units of the selected type in this village, sorted by name with duplicates removed.
     * All units are listed when showAllMetersItem is checked; otherwise only those whose meter has
     * no current reading.
     */
    fun loadUnitList(village:String){
        val unitNames =meterList.filter {
            ((it.MeterType==getSelectedMeterType()) and
                    (it.Village==village)) and
                    (showAllMetersItem.isChecked || it.CurrentReading==null)
        }.sortedBy{it.VillageOrUnit}.map{it.VillageOrUnit}.distinct()

        val arrayAdapter= ArrayAdapter(this, android.R.layout.simple_spinner_item,
            unitNames
        )
        // A new adapter resets the unit selection, which fires the unit listener again when the
        // list is not empty.
        findViewById<AppCompatSpinner>(R.id.unitSpinner).setAdapter(arrayAdapter)
        showMetersToCount();
        // An empty list selects nothing, so no selection clears the last unit's meter: this does.
        if (unitNames.isEmpty()) displayMeterDetails(village, "", getSelectedMeterType())
    }

    /**
     * Loads villages, units and meters one after another in a coroutine on the main dispatcher,
     * reporting each count in viewStatus. A failure at any step skips the rest and shows an error,
     * and the progress bar is closed either way.
     */
    fun doLoadData(){
        CoroutineScope(Dispatchers.Main).launch {
            val customProgressBar = CustomProgressBar()
            try {
                customProgressBar.show(this@CaptureMeterActivity, "Loading data");
                findViewById<TextView>(R.id.viewStatus).setText("Loading villages")
                villageList = ValueTilitiesService.getVillageList();
                findViewById<TextView>(R.id.viewStatus).append(" - " + villageList.size.toString() + " loaded\n");
                findViewById<TextView>(R.id.viewStatus).append("Loading units")
                unitList = ValueTilitiesService.getUnitList("%");
                findViewById<TextView>(R.id.viewStatus).append(" - " + unitList.size.toString() + " loaded\n");
                findViewById<TextView>(R.id.viewStatus).append("Loading meters")
                meterList = ValueTilitiesService.getMeterList("%", "%");
                findViewById<TextView>(R.id.viewStatus).append(" - " + meterList.size.toString() + " loaded\n");
                // The village spinner lists distinct villages taken from the meters, sorted, so a
                // village with no meters does not appear.
                val arrayAdapter = ArrayAdapter(
                    this@CaptureMeterActivity, android.R.layout.simple_spinner_item,
                    meterList.sortedBy { it.Village }.map { it.Village }.distinct()
                )
                findViewById<AppCompatSpinner>(R.id.villageSpinner).setAdapter(arrayAdapter)
                findViewById<TextView>(R.id.viewStatus).append("Loading complete.\n");
                showMetersToCount();
            }
            catch (e: Exception){
                showErrorDialog(this@CaptureMeterActivity, "Load Error", e.message);
            } finally {
                customProgressBar.close();
            }
        }
    }

    /**
     * Shows read and total counts for the selected village and type, and for the type across all
     * villages, such as 3 of 10 read. Whether or not a village is selected, it then clears the
     * reading input and its labels, which is why displayMeterDetails calls it before filling them.
     */
    fun showMetersToCount(){
        if(findViewById<AppCompatSpinner>(R.id.villageSpinner).selectedItem!=null){
            val totalCount=meterList.count{
                ((it.CurrentReading!=null) and (it.Village==findViewById<AppCompatSpinner>(R.id.villageSpinner).selectedItem.toString())) and
                (it.MeterType==getSelectedMeterType()) }
            val totalNeeded=meterList.count{
                (it.Village==findViewById<AppCompatSpinner>(R.id.villageSpinner).selectedItem.toString()) and
                (it.MeterType==getSelectedMeterType()) }
            findViewById<TextView>(R.id.villageCountViewText).setText("("+totalCount.toString()+"/"+totalNeeded.toString()+" read)")
            findViewById<TextView>(R.id.countStatusView).setText(" "+
                    (if (showAllMetersItem.isChecked) "Showing all meters -" else "Showing unread meters -")+
                    " ("+
                meterList.count{(it.CurrentReading!=null) and (it.MeterType==getSelectedMeterType()) }
                        .toString()+" of "+meterList.count{it.MeterType==getSelectedMeterType() }.toString()+") read")
        }
        findViewById<EditText>(R.id.currentReadingText).setText("");
        findViewById<TextView>(R.id.currentClicksView).setText("");
        findViewById<TextView>(R.id.previousReadingView).setText("");
        findViewById<TextView>(R.id.readingDateText).setText("");
    }

    /**
     * The view parameter lets a layout click attribute call this. Location must be on before the
     * confirmation is shown, since the saved reading carries the device location when one is
     * known.
     */
    fun doSaveReading(view: View){
        if(!MyApp.instance.isLocationEnabled()){
            showErrorDialog(this,"Location","Location must be enabled")
            return;
        }
        // The prompt names the selected type and unit, or no unit when none is selected; only
        // confirming goes on to save.
        showConfirmationDialog(this,"Add meter reading","Add a new "+
                (if (showWaterMetersItem.isChecked)getString(R.string.Water) else getString(R.string.Electricity))+" meter reading for "+
                (findViewById<AppCompatSpinner>(R.id.unitSpinner).selectedItem?:""), {readLocationAndSave()},{})
    }

    /**
     * Gets the device's last known location, then saves a reading built from captureMeter and the
     * typed text in a coroutine on the main dispatcher. The save button and spinners are disabled
     * during the save and re-enabled afterwards, whether it succeeded or not.
     */
    fun readLocationAndSave() {
        // This is a separate client from the field set in onCreate and is used only to read the
        // last location.
        val fusedLocationClient = FusedLocationProviderClient(this)
        try{
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                CoroutineScope(Dispatchers.Main).launch {
                    val customProgressBar = CustomProgressBar()
                    try {
                        customProgressBar.show(this@CaptureMeterActivity, "Saving data");
                        findViewById<Button>(R.id.saveButton).isEnabled=false
                        findViewById<AppCompatSpinner>(R.id.villageSpinner).isEnabled=false
                        findViewById<AppCompatSpinner>(R.id.unitSpinner).isEnabled=false
                        // The typed text must be a whole number, or toInt throws and the save is
                        // reported as a Save Error. A null last location leaves the location
                        // string null.
                        val newMeterReading=MeterReading(
                            captureMeter!!.MeterNo,
                            captureMeter!!.MeterType,
                            findViewById<EditText>(R.id.currentReadingText).text.toString().toInt(),
                            location?.let { createLocationString(it) }
                        )
                        val newMeter=ValueTilitiesService.saveMeterReading(newMeterReading)
                        // Copying the server's reading and date into captureMeter updates the
                        // shared meterList entry, so the displayMeterDetails call below counts this
                        // meter as read and shows the saved reading and its date.
                        captureMeter!!.CurrentReading=newMeter!!.CurrentReading
                        captureMeter!!.CurrentReadingDate=newMeter.CurrentReadingDate
                        // The toast appears only after the server returned a meter and its values
                        // were copied.
                        Toast.makeText(this@CaptureMeterActivity,"Reading successfully saved.",Toast.LENGTH_LONG).show();
                        displayMeterDetails(captureMeter!!.Village?:"", captureMeter!!.VillageOrUnit?:"", getSelectedMeterType());
                    }
                    catch (e: Exception){
                        showErrorDialog(this@CaptureMeterActivity, "Save Error", e.message);
                    } finally {
                        customProgressBar.close();
                        findViewById<Button>(R.id.saveButton).isEnabled=true
                        findViewById<AppCompatSpinner>(R.id.villageSpinner).isEnabled=true
                        findViewById<AppCompatSpinner>(R.id.unitSpinner).isEnabled=true
                    }
                }
            }.addOnFailureListener { it ->
                showErrorDialog(this, "Location Error", it.message);
            }

        }catch (e:Exception){
            // Catches errors thrown while requesting the location; errors inside the listeners are
            // handled there.
            showErrorDialog(this,"Save Error",e.message)
        }
    }
}
