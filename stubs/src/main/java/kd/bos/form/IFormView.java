// Stand-in of the platform: a form's view, which the code only hands on.
package kd.bos.form;

public interface IFormView {
}
