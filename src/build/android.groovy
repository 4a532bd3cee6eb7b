// Runs in generate-sources (gmavenplus). Maven puts no AAR's classes on the class path, so each
// resolved AAR gives its classes.jar in its place, and its R.txt the R class its classes load.
// Then aapt packages the app's manifest into the resource APK that Robolectric reads.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def rSources = new File(target, 'generated-test-sources/r')
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
project.artifacts.findAll { it.type == 'aar' }.each { aar ->
    def zip = new ZipFile(aar.file)
    def jar = new File(target, "aar/${aar.groupId}.${aar.artifactId}.jar")
    jar.parentFile.mkdirs()
    jar.bytes = zip.getInputStream(zip.getEntry('classes.jar')).bytes
    def rTxt = zip.getEntry('R.txt')
    if (rTxt) {
        def manifest = zip.getInputStream(zip.getEntry('AndroidManifest.xml')).text
        def pkg = (manifest =~ /package="([^"]+)"/)[0][1]
        def types = [:].withDefault { [] }
        zip.getInputStream(rTxt).text.eachLine { line ->
            def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
            if (m) types[m[0][2]] << "public static ${m[0][1]} ${m[0][3]} = ${m[0][4]};"
        }
        def source = new File(rSources, pkg.replace('.', '/') + '/R.java')
        source.parentFile.mkdirs()
        source.text = "package ${pkg};\npublic final class R {\n" + types.collect { type, fields ->
            "public static final class ${type} {\n${fields.join('\n')}\n}"
        }.join('\n') + '\n}\n'
    }
    zip.close()
    aar.file = jar
    aar.artifactHandler = handler
}
project.addTestCompileSourceRoot(rSources.path)
project.addTestCompileSourceRoot(new File(project.basedir, 'stubs').path)

def aapt = ['aapt', 'package', '-f', '-M', 'src/main/AndroidManifest.xml',
            '-I', '/usr/share/android-framework-res/framework-res.apk',
            '-F', new File(target, 'app.apk').path].execute(null, project.basedir)
aapt.waitForProcessOutput(System.out, System.err)
if (aapt.exitValue() != 0) throw new IllegalStateException('aapt failed')
