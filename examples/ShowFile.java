import com.quavorio.rgis.control.io.GPX_IO;
import com.quavorio.rgis.control.io.KML_IO;
import com.quavorio.rgis.model.OSMContainer;
import com.quavorio.rgis.view.MapViewer;
import com.quavorio.rgis.view.filter.Filter;
import com.quavorio.rgis.view.filter.PipelineWindow;
import com.quavorio.rgis.view.filter.ViewFrame;
import com.quavorio.rgis.view.filter.views.AreaShapeView;
import com.quavorio.rgis.view.filter.views.ContainerView;
import com.quavorio.rgis.view.filter.views.LineShapeView;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Shows a KML or GPX file on the map, through a pipeline of a Container, an Area and a Line view.
 * Run from the repository root against the built classes:
 * mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
 * java -cp target/classes:$(cat target/classpath.txt) examples/ShowFile.java some.kml
 */
public class ShowFile {

    public static void main(String[] args) throws Exception {
        File file = new File(args[0]);
        OSMContainer container = file.getName().toLowerCase().endsWith(".gpx")
                ? GPX_IO.readGPX(file) : KML_IO.readKML(file);
        Filter filter = new Filter();
        filter.setAffectWays(true);
        filter.setAffectRelations(true);
        filter.setInputContainer(container);

        SwingUtilities.invokeLater(() -> {
            MapViewer map = new MapViewer();
            JFrame window = new JFrame(file.getName());
            window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            window.add(map);
            window.setSize(800, 600);
            window.setVisible(true);
            PipelineWindow pipeline = new PipelineWindow(map);
            pipeline.setVisible(true);

            ViewFrame containerFrame = new ViewFrame(pipeline);
            ContainerView containerView = new ContainerView(containerFrame);
            containerFrame.setView(containerView);
            pipeline.addViewFrame(containerFrame);
            containerView.setInputContainer(filter, 0);
            containerView.calculateAsLeaves();

            ViewFrame areaFrame = new ViewFrame(pipeline);
            areaFrame.setView(new AreaShapeView(map, areaFrame));
            pipeline.addViewFrame(areaFrame);
            ViewFrame lineFrame = new ViewFrame(pipeline);
            lineFrame.setView(new LineShapeView(lineFrame));
            pipeline.addViewFrame(lineFrame);
            // The same clicks a user makes: the container's output, then a view's input.
            pipeline.clickedOut(containerFrame, 0);
            pipeline.clickedIn(areaFrame);
            pipeline.clickedOut(containerFrame, 0);
            pipeline.clickedIn(lineFrame);

            map.zoomToFitLayer();
            map.repaint();
        });
    }
}
