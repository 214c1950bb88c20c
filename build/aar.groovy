// Unpacks every resolved AAR (classes and libs/*.jar where javac and surefire see them, res/ for
// aapt), rewrites the AAPT2-era constructs that Debian's aapt v1 rejects, then runs aapt: it packs
// the resources for Robolectric and writes the libraries' R classes.
import groovy.ant.AntBuilder
import groovy.xml.XmlSlurper

def target = project.build.directory
def ant = new AntBuilder()
def resDirs = []
def packages = [] as LinkedHashSet
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.artifactId}")
    ant.unzip(src: a.file, dest: dir)
    def out = a.scope == 'test' ? project.build.testOutputDirectory : project.build.outputDirectory
    def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles() ?: [])
    jars.findAll { it.name.endsWith('.jar') }.each { ant.unzip(src: it, dest: out) }
    def res = new File(dir, 'res')
    if (a.scope == 'test' || !res.isDirectory()) return
    res.eachDir { if ((it.name =~ /-v(\d+)$/).find() && (it.name =~ /-v(\d+)$/)[0][1].toInteger() > 29) it.deleteDir() }
    res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml') || !f.parentFile.name.startsWith('values')) return
        f.text = f.text.replaceAll(/<id name=/, '<item type="id" name=')
                .replaceAll(/<attr format="[^"]*" (name="android:)/, '<attr $1')
                .replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
                .replaceAll(/<dimen name="([^"]+)">([-\d.]+%p?)<\/dimen>/, '<item name="$1" type="dimen" format="fraction">$2</item>')
    }
    def rtxt = new File(dir, 'R.txt')
    if (rtxt.exists()) {
        def ids = rtxt.readLines().findAll { it.startsWith('int id ') }.collect { "<item type=\"id\" name=\"${it.split(' ')[2]}\"/>" }
        new File(res, 'values').mkdirs()
        new File(res, 'values/aar_ids.xml').text = "<resources>${ids.join('')}</resources>"
    }
    resDirs << res.path
    packages << new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
}
packages.removeAll(['com.norbelix.appstore', 'androidx.recyclerview'])
def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def main = "${project.basedir}/src/main"
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', "$main/AndroidManifest.xml", '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-S', "$main/res"] + resDirs.collectMany { ['-S', it] } +
          ['-F', "$target/resources.ap_", '-J', gen.path,
           '--custom-package', packages[0], '--extra-packages', packages.drop(1).join(':')]
def proc = cmd.execute()
proc.waitForProcessOutput(System.out, System.err)
if (proc.exitValue() != 0) throw new RuntimeException('aapt failed')
project.addCompileSourceRoot(gen.path)
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_resource_apk=$target/resources.ap_\nandroid_custom_package=com.norbelix.appstore\n" +
        "android_merged_manifest=$main/AndroidManifest.xml\n"
