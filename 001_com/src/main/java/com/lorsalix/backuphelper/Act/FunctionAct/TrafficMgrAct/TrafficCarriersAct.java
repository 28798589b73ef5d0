/*
 * Lets the user pick a province, city, carrier and plan category from four spinners, and stores
 * the choice for traffic queries through TrafficFlowQuery. The city list depends on the chosen
 * province and the category list on the chosen carrier, so a selection in the parent spinner
 * rebuilds the child spinner's adapter. Selections are kept as indices in the fields, seeded from
 * the saved indices. They are written back only when Confirm is pressed, which also updates the
 * SMS query code from the carrier/category flag and the province and city names, then closes the
 * screen.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.TrafficMgrAct;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Driver.TrafficDriver.TrafficFlowQuery;
import com.lorsalix.backuphelper.R;

import java.util.List;
import java.util.Map;

public class TrafficCarriersAct extends ActivityEx
{
    /**
     * Maps each province name to its city names, as returned by queryAreaCode; the province and
     * city indices are positions in this map's key order and in each value list.
     */
    private Map<String, List<String>>       mCity               = null;
    /**
     * Maps each carrier name to its category names, from getVenderInfo; the carrier and category
     * indices are positions in that key order and in the matching value list.
     */
    private Map<String, List<String>>       mVender             = null;
    private String[]                        mProvinceName       = null;

    /**
     * Current selections, loaded from the saved indices in init and updated by the spinner
     * listeners. Each must be in range for the list it indexes, or the array lookups throw.
     */
    private int                             mProvinceIndex      = 0;
    private int                             mCityIndex          = 0;
    private int                             mVenderIndex        = 0;
    private int                             mCategoryIndex      = 0;

    /**
     * Each flag stays set until the first rebuild of the city or category adapter; that rebuild
     * reapplies the saved index, and later rebuilds do not.
     */
    private boolean                         mFirstSetCity       = true;
    private boolean                         mFirstSetCategory   = true;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_traffic_carriers);

        init();
    }

    /**
     * Builds the four rows in parent-to-child order, so each child list is taken from the saved
     * parent index, and attaches the listeners only after every initial selection is set.
     */
    public void init()
    {
        setTitle(getResources().getString(R.string.traffic_carrier_setting));

        // set the areaInfo list content
        mCity       = TrafficFlowQuery.queryAreaCode(this);

        mProvinceIndex      = TrafficFlowQuery.getProvinceSelectedIndex(this);
        mCityIndex          = TrafficFlowQuery.getCitySelectedIndex(this);
        mVenderIndex        = TrafficFlowQuery.getVenderSelectedIndex(this);
        mCategoryIndex      = TrafficFlowQuery.getCategorySelectedIndex(this);

        // set the provinces adapter
        String[] tmp = new String[1];
        // The one-element array only tells toArray the element type; larger collections come back
        // in a new array of their own size.
        mProvinceName = mCity.keySet().toArray(tmp);

        final View mProvinceV      = findViewById(R.id.table_province);
        TextView provinceName           = (TextView)mProvinceV.findViewById(R.id.row_name);
        Spinner provinceSpinner     = (Spinner)mProvinceV.findViewById(R.id.row_spinner);
        ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(this, R.layout.widget_simple_spinner_item_select, mProvinceName);
        provinceName.setText(getResources().getString(R.string.province));
        provinceAdapter.setDropDownViewResource(R.layout.widget_simple_spinner_item_drop);
        provinceSpinner.setAdapter(provinceAdapter);
        provinceSpinner.setSelection(mProvinceIndex, true);

        // set the city adapter
        String[] city = mCity.get(mProvinceName[mProvinceIndex]).toArray(tmp);
        final View mCityV          = findViewById(R.id.table_city);
        TextView cityName           = (TextView)mCityV.findViewById(R.id.row_name);
        Spinner citySpinner         = (Spinner)mCityV.findViewById(R.id.row_spinner);
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this, R.layout.widget_simple_spinner_item_select, city);
        cityName.setText(getResources().getString(R.string.city));
        cityAdapter.setDropDownViewResource(R.layout.widget_simple_spinner_item_drop);
        citySpinner.setAdapter(cityAdapter);
        citySpinner.setSelection(mCityIndex, true);

        // set the carrier adapter
        mVender = TrafficFlowQuery.getVenderInfo(this);
        String[] carrier = mVender.keySet().toArray(tmp);
        final View mCarrierV       = findViewById(R.id.table_carrier);
        TextView carrierName        = (TextView)mCarrierV.findViewById(R.id.row_name);
        Spinner carrierSpinner      = (Spinner)mCarrierV.findViewById(R.id.row_spinner);
        ArrayAdapter<String> carrierAdapter = new ArrayAdapter<String>(this, R.layout.widget_simple_spinner_item_select, carrier);
        carrierName.setText(getResources().getString(R.string.carrier));
        carrierAdapter.setDropDownViewResource(R.layout.widget_simple_spinner_item_drop);
        carrierSpinner.setAdapter(carrierAdapter);
        carrierSpinner.setSelection(mVenderIndex, true);

        // set the category adapter
        String[] category = mVender.get(carrier[mVenderIndex]).toArray(tmp);
        final View mCategoryV      = findViewById(R.id.table_category);
        TextView categoryName       = (TextView)mCategoryV.findViewById(R.id.row_name);
        Spinner categorySpinner     = (Spinner)mCategoryV.findViewById(R.id.row_spinner);
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this, R.layout.widget_simple_spinner_item_select, category);
        categoryName.setText(getResources().getString(R.string.category));
        categoryAdapter.setDropDownViewResource(R.layout.widget_simple_spinner_item_drop);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setSelection(mCategoryIndex, true);

        // set button listener
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TrafficFlowQuery.setProvinceSelectedIndex(TrafficCarriersAct.this, mProvinceIndex);
                TrafficFlowQuery.setCitySelectedIndex(TrafficCarriersAct.this, mCityIndex);
                TrafficFlowQuery.setVenderSelectedIndex(TrafficCarriersAct.this, mVenderIndex);
                TrafficFlowQuery.setCategorySelectedIndex(TrafficCarriersAct.this, mCategoryIndex);

                String[] tmp = new String[1];
                // The city array is rebuilt from the current province, so city[mCityIndex] is the
                // name shown in the city spinner.
                String[] city = mCity.get(mProvinceName[mProvinceIndex]).toArray(tmp);
                // getDataPlanFlag combines the carrier and category indices into one value, which
                // is passed along with the province and city names.
                TrafficFlowQuery.changeSmsQueryCode(TrafficCarriersAct.this, TrafficFlowQuery.getDataPlanFlag(mVenderIndex, mCategoryIndex),
                                                    mProvinceName[mProvinceIndex], city[mCityIndex]);
                finish();
            }
        });

        // set the provinces spinner selection listener
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                mProvinceIndex = position;
                String[] tmp = new String[1];
                String[] city = mCity.get(mProvinceName[position]).toArray(tmp);
                Spinner citySpinner = (Spinner)mCityV.findViewById(R.id.row_spinner);
                ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(TrafficCarriersAct.this, R.layout.widget_simple_spinner_item_select, city);
                cityAdapter.setDropDownViewResource(R.layout.widget_simple_spinner_item_drop);
                // A new adapter drops the city spinner's previous selection, so mCityIndex is next
                // set by the city listener from whatever the spinner selects.
                citySpinner.setAdapter(cityAdapter);

                // set the default value of city when setting the city spinner adapter first time
                if (mFirstSetCity)
                {
                    citySpinner.setSelection(mCityIndex, true);
                    mFirstSetCity = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // set the city spinner selection listener
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                mCityIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // set the carrier spinner selection listener
        carrierSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                mVenderIndex = position;
                String[] tmp = new String[1];
                // The key array is rebuilt on each call in the same key order used for the carrier
                // adapter, so position names the carrier shown.
                String[] vender = mVender.keySet().toArray(tmp);
                String[] category = mVender.get(vender[position]).toArray(tmp);
                Spinner categorySpinner = (Spinner)mCategoryV.findViewById(R.id.row_spinner);
                ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(TrafficCarriersAct.this, R.layout.widget_simple_spinner_item_select, category);
                categoryAdapter.setDropDownViewResource(R.layout.widget_simple_spinner_item_drop);
                categorySpinner.setAdapter(categoryAdapter);

                // set the default value of category when setting the category spinner adapter first time
                if (mFirstSetCategory)
                {
                    categorySpinner.setSelection(mCategoryIndex, true);
                    mFirstSetCategory = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                mCategoryIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
    }
}
