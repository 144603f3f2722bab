/*
 * Gives a GraphFilterLib subclass the chart and activity services by injecting itself from the
 * application's object graph when it is constructed.
 */
package intel.poc;

import android.app.Application;

import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.service.ActivityService;
import com.torbetec.android.basis.peak.service.ChartDataService;

import intel.poc.basis.ChartDataSampler;

import javax.inject.Inject;

public class GraphFilterBridgeLib extends GraphFilterLib {

    @Inject ChartDataService chartDataService;
    @Inject ActivityService activityService;

    public GraphFilterBridgeLib(Application app) {

        new ChartDataSampler();

        ((BasisApplication) app).getObjectGraph().inject(this);
    }

}
